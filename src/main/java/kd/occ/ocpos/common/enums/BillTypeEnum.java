/*
 * Fixed ids of base bill types, compared with a bill's basebilltype primary key, for example
 * RETURN and CHANGE in CommonUtils and CVTSALE when choosing the gift quantity field.
 */
package kd.occ.ocpos.common.enums;

/**
 * @Description 基础单据类型，getId() 为基础单据类型的 id
 */
public enum BillTypeEnum {

    RETAIL(1L),  // 零售开单
    CVTSALE(2L), // 预存转销售
    GUIDE(3L),   // 导购开单
    GROUP(4L),   // 团购开单
    RESERVE(5L), // 预订单
    STORE(6L),   // 门店开单
    CHANGE(7L),  // 换货
    RETURN(8L),  // 退货
    FINAL(9L),   // 尾款单
    CREDIT(10L); // 赊销

    private final long id;

    BillTypeEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
