/*
 * Checks a personalized mall configuration before save and reports each breach as an error on the
 * record. For each record, validate first compares its default flag against the audited default
 * configurations in the database. It then checks the first-level class rows, then the second-level
 * title rows; each title row has its image rows checked by checkThirdEntryEntity. Last, it makes
 * sure no other bill shares a store with it under the same class standard. Messages for second-
 * and third-level rows name the first-level class reached through the parententryuid-to-uid link.
 */
package kd.occ.ocpos.opplugin.saleorder.olspersonalized;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取数据
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length <= 0)
            return;

        /**
         * 校验块:
         * 1.校验默认配置唯一性,默认配置必填
         * 2.商城左侧一级分类单据体一级分类
         */
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 校验默认配置唯一性,默认配置必填
            boolean isdefault = dataEntity.getBoolean("isdefault");
            // Looks up saved configurations flagged default with billstatus C. If none are found
            // and this record is not default, the "create a default" error is added; if some are
            // found and this record is default, the "only one allowed" error is added; the other
            // two cases pass.
            QFilter qFilter = new QFilter("isdefault", "=", true);
            qFilter.and("billstatus", "=", "C");
            DynamicObjectCollection defaultBills = QueryServiceHelper.query("ocpos_olspersonalized", "id",
                    qFilter.toArray());
            if (defaultBills.isEmpty() && !isdefault) {
                String tip = "暂无默认配置单据，需创建默认配置单局。";
                this.addErrorMessage(extendedDataEntity, tip);
            } else if (!defaultBills.isEmpty() && isdefault) {
                String tip = String.format("单据%s:已存在默认配置单据，只允许配置一张。", dataEntity.getString("billno"));
                this.addErrorMessage(extendedDataEntity, tip);
            }
            // 商城左侧一级分类单据体一级分类
            this.checkFirstEntryEntity(extendedDataEntity, dataEntity);
            this.checkSecondEntryEntity(extendedDataEntity, dataEntity);
            this.checkRepeat(extendedDataEntity, dataEntity);
        }
    }

    /**
     * @param extendedDataEntity
     * @param dataEntity         校验单据是否配置重复
     *                           适用门店+商品分类标准 不能在其他单据中重复配置
     */
    private void checkRepeat(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 获取所有的适用门店id
        DynamicObjectCollection branches = dataEntity.getDynamicObjectCollection("branchid");
        // Takes the primary key of each selected store; each multi-select entry holds the store in
        // fbasedataid.
        Object[] branchIds = branches.stream().map(s -> s.getDynamicObject("fbasedataid").getPkValue()).toArray();
        // 获取当前选择的商品分类标准
        DynamicObject classStandard = dataEntity.getDynamicObject("classstanderedid");
        // 获取其他单据中商品分类标准相同的
        if (classStandard == null) return;
        // This point is reached only when a class standard is set. Other bills are told apart from
        // this one by bill number, so any bill that shares even one store and has the same
        // standard is a conflict.
        String billNo = dataEntity.getString("billno");
        QFilter qFilter = new QFilter("billno", "!=", billNo);
        qFilter.and("branchid.fbasedataid", "in", branchIds);
        qFilter.and("classstanderedid", "=", classStandard.getPkValue());
        DynamicObjectCollection olsPersonalized = QueryServiceHelper.query("ocpos_olspersonalized", "billno", qFilter.toArray());
        if (!CollectionUtils.isEmpty(olsPersonalized)) {
            // Only the first conflicting bill number is reported, even when several match.
            String existBillNo = olsPersonalized.get(0).getString("billno");
            String tip = String.format("所选适用门店+商品分类标准与单据%s存在重复配置。", existBillNo);
            this.addErrorMessage(extendedDataEntity, tip);
        }
    }

    /**
     * @param extendedDataEntity
     * @param dataEntity
     *                           右侧标题配置单据体校验
     */
    private void checkSecondEntryEntity(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 循环判断
        DynamicObjectCollection secondEntryEntity = dataEntity.getDynamicObjectCollection("secondentryentity");
        for (DynamicObject secondEntryEntityRow : secondEntryEntity) {
            // 获取父级分录主键+一级分录名称
            String uid = secondEntryEntityRow.getString("parententryuid");
            // The first-level rows are re-read for each title row. The first row with a matching
            // uid supplies the name, which stays empty when no row matches or that row's class is
            // unset.
            DynamicObjectCollection firstEntryEntity = dataEntity.getDynamicObjectCollection("firstentryentity");
            String firstItemClassName = "";
            for (DynamicObject firstEntryEntityRow : firstEntryEntity) {
                if (!StringUtils.equals(firstEntryEntityRow.getString("uid"), uid)) {
                    continue;
                }
                DynamicObject firstItemClass = firstEntryEntityRow.getDynamicObject("firstitemclassid");
                if (firstItemClass != null) {
                    firstItemClassName = firstItemClass.getString("name");
                }
                break;
            }
            // 判断此行数据是否全部为null
            boolean isSecondItemClass = secondEntryEntityRow.get("seconditemclassid") != null;
            boolean isItemLabel = secondEntryEntityRow.getBoolean("isitemlable");
            boolean isItemBrand = secondEntryEntityRow.getBoolean("isitembrand");
            // This message uses the row's own seq, while checkThirdEntryEntity works out a
            // position under the parent for its messages.
            int seq = secondEntryEntityRow.getInt("seq");
            if (!isSecondItemClass && !isItemLabel && !isItemBrand) {
                String tip = String.format("商品一级分类'%s'下:右侧标题配置单据体第%s行:分类、品牌、标签不能均为空。", firstItemClassName, seq);
                this.addErrorMessage(extendedDataEntity, tip);
            }
            // 右侧图片配置单据体校验
            this.checkThirdEntryEntity(extendedDataEntity, secondEntryEntityRow, firstItemClassName, isItemLabel, isItemBrand, uid);
        }
    }

    /**
     * @param extendedDataEntity
     * @param secondEntryEntityRow
     * @param firstItemClassName
     * @param isItemLabel
     * @param isItemBrand
     * @param uid                  右侧图片配置单据体校验
     */
    private void checkThirdEntryEntity(ExtendedDataEntity extendedDataEntity, DynamicObject secondEntryEntityRow,
                                       String firstItemClassName, boolean isItemLabel, boolean isItemBrand, String uid) {
        // 计算当前行在同一父级分录下的行号
        int secondSeq = 0;
        // Counts the rows that share this parent uid, up to and including the first row whose seq
        // equals this row's seq, which gives the row's position under its parent. Example: rows
        // with parents A, B, A, A and the current row fourth gives 3.
        DynamicObjectCollection secondEntryEntity = extendedDataEntity.getDataEntity()
                .getDynamicObjectCollection("secondentryentity");
        for (DynamicObject row : secondEntryEntity) {
            if (StringUtils.equals(uid, row.getString("parententryuid"))) {
                secondSeq++;
            }
            if (row.getInt("seq") == secondEntryEntityRow.getInt("seq")) {
                break;
            }
        }
        DynamicObjectCollection thirdEntryEntity = secondEntryEntityRow.getDynamicObjectCollection("thirdentryentity");
        // 选择了商品标签或商品品牌时不能为空
        boolean notCanEmpty = (isItemLabel || isItemBrand) && CollectionUtils.isEmpty(thirdEntryEntity);
        if (notCanEmpty) {
            String tip = String.format("商品一级分类'%s'下:右侧标题配置单据体第%s行:对应右侧图片配置单据体不能为空。", firstItemClassName, secondSeq);
            this.addErrorMessage(extendedDataEntity, tip);
        }
        // 循环判断
        int seq = 1;
        for (DynamicObject thirdEntryEntityRow : thirdEntryEntity) {
            // Label and brand ids are required only when the title row enables them, while every
            // image row needs a picture.
            if (isItemLabel && thirdEntryEntityRow.get("itemlableid") == null) {
                String tip = String.format("商品一级分类'%s'下:右侧标题配置单据体第%s行:对应右侧图片配置单据体第%s行:商品标签不能为空。", firstItemClassName, secondSeq, seq);
                this.addErrorMessage(extendedDataEntity, tip);
            }
            if (isItemBrand && thirdEntryEntityRow.get("itembrandid") == null) {
                String tip = String.format("商品一级分类'%s'下:右侧标题配置单据体第%s行:对应右侧图片配置单据体第%s行:商品品牌不能为空。", firstItemClassName, secondSeq, seq);
                this.addErrorMessage(extendedDataEntity, tip);
            }
            if (ObjectUtils.isEmpty(thirdEntryEntityRow.get("picture"))) {
                String tip = String.format("商品一级分类'%s'下:右侧标题配置单据体第%s行:对应右侧图片配置单据体第%s行:图片不能为空。", firstItemClassName, secondSeq, seq);
                this.addErrorMessage(extendedDataEntity, tip);
            }
            seq++;
        }
    }

    /**
     * @param extendedDataEntity
     * @param dataEntity         商城左侧一级分类单据体一级分类
     */
    private void checkFirstEntryEntity(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // 循环判断
        DynamicObjectCollection firstEntryEntity = dataEntity.getDynamicObjectCollection("firstentryentity");
        // Every first-level row must have a class; the message cites the row's seq.
        for (DynamicObject firstEntryEntityRow : firstEntryEntity) {
            int seq = firstEntryEntityRow.getInt("seq");
            if (firstEntryEntityRow.get("firstitemclassid") == null) {
                String tip = String.format("商城左侧一级分类单据体第%s行:一级分类不能为空。", seq);
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

}
