/*
 * Validates a sales order's header fields at save time. For each bill, eight checks run in a fixed
 * order, and each one adds its own error messages to that bill. A failing check does not stop the
 * later ones, so one bill can collect many messages at once. Most checks depend on flags such as
 * isdelivery, isinstall, isselfpickup, isbook and ispresent. Required-field messages are built by
 * getTip, which wraps a field label in a "please fill in" sentence.
 */
package kd.occ.ocpos.opplugin.saleorder.itemsedit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocpos.common.enums.BillTypeEnum;
import kd.occ.ocpos.common.saleorder.CommonUtils;
import kd.occ.ocpos.common.util.SystemParamUtil;

public class SaveDataValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        if (extendedDataEntities == null || extendedDataEntities.length <= 0) {
            return;
        }

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            //校验配送模式及配送字段
            this.checkDeliveryMustInput(extendedDataEntity, dataEntity);

            //校验安装模式及安装字段
            this.checkInstallMustInput(extendedDataEntity, dataEntity);

            //校验自提字段
            this.checkSelfPickupMustInput(extendedDataEntity, dataEntity);

            //校验预约字段
            this.checkBookMustInput(extendedDataEntity, dataEntity);

            //校验库存组织及仓库字段
            this.checkInventoryMustInput(extendedDataEntity, dataEntity);

            //校验序列号字段
            this.checkSerialNumberMustInput(extendedDataEntity, dataEntity);

            //校验日期
            this.checkDate(extendedDataEntity, dataEntity);

            //校验赠品金额(赠品总价不能大于总金额)
            this.checkGiftValue(extendedDataEntity, dataEntity);
        }
    }

    //region 校验配送模式及配送信息

    private void checkDeliveryMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Tips are gathered in field order, but they are emitted only inside the isdelivery
        // branch. So a missing distribution mode is reported only for delivery orders.
        List<String> tips = new ArrayList<>();

        long distributionModeId = DynamicObjectUtils.getPkValue(dataEntity, "distributionmode");
        // A primary key of zero or less counts as no distribution mode selected.
        if (distributionModeId <= 0) {
            tips.add(getTip("配送模式"));
        }

        //1.输入“是否配送”时，配送模式、配送日期、收货人、手机号、行政区划、详细收货地址均为必填项；
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        if (isDelivery) {
            Date deliveryDate = DynamicObjectUtils.getDate(dataEntity, "deliverytime");
            if (deliveryDate == null) {
                tips.add(getTip("配送日期"));
            }

            String customerName = DynamicObjectUtils.getString(dataEntity, "customername");
            if (StringUtils.isBlank(customerName)) {
                tips.add(getTip("收货人"));
            }

            String customerPhone = DynamicObjectUtils.getString(dataEntity, "customerphone");
            if (StringUtils.isBlank(customerPhone)) {
                tips.add(getTip("手机号"));
            }

            String adminDivisionId = DynamicObjectUtils.getString(dataEntity, "admindivisionid");
            // The division id is stored as a string. Both a blank value and a numeric zero count
            // as missing, for example "0" parses to 0L and adds a tip.
            if (StringUtils.isBlank(adminDivisionId) || Long.parseLong(adminDivisionId) == 0L) {
                tips.add(getTip("行政区划"));
            }

            String address = DynamicObjectUtils.getString(dataEntity, "customeraddress");
            if (StringUtils.isBlank(address)) {
                tips.add(getTip("详细收货地址"));
            }

            if (!CollectionUtils.isEmpty(tips)) {
                for (String tip : tips) {
                    this.addErrorMessage(extendedDataEntity, tip);
                }
            }
        }
    }

    /**
     * The install date is required only when isinstall is set. Its order relative to the delivery
     * date is checked later in checkDate.
     */
    private void checkInstallMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //2.输入“是否安装”时，安装日期为必填项；
        boolean isInstall = DynamicObjectUtils.getBoolean(dataEntity, "isinstall");
        if (isInstall) {
            Date installDate = DynamicObjectUtils.getDate(dataEntity, "installtime");
            if (installDate == null) {
                String tip = getTip("安装日期");
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

    //endregion

    //region 校验自提信息

    private void checkSelfPickupMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // A self-pickup order needs both a pickup time and an inventory organization. Both missing
        // gives two messages.
        boolean isSelfPickUp = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
        if (isSelfPickUp) {
            List<String> tips = new ArrayList<>();

            Date selfPickupTime = DynamicObjectUtils.getDate(dataEntity, "selfpickuptime");
            if (selfPickupTime == null) {
                tips.add(getTip("自提时间"));
            }

            DynamicObject inventoryOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
            if (inventoryOrg == null) {
                tips.add(getTip("库存组织"));
            }

            if (!CollectionUtils.isEmpty(tips)) {
                for (String tip : tips) {
                    this.addErrorMessage(extendedDataEntity, tip);
                }
            }
        }
    }

    //endregion

    //region 校验预约信息

    private void checkBookMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // basebilltype is compared as a raw long with the return type's id. Return orders skip the
        // booking check entirely.
        long billTypeId = DynamicObjectUtils.getLong(dataEntity, "basebilltype");

        //退货单类型订单不校验预约
        if (billTypeId == BillTypeEnum.RETURN.getId()) {
            return;
        }

        //3.输入“是否预约”时，预约取订日期、预约类型均为必填项；
        boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
        if (isBook) {
            Date expectTakeOrderDate = DynamicObjectUtils.getDate(dataEntity, "expecttakeorderdate");
            if (expectTakeOrderDate == null) {
                String tip = getTip("预订取订日期");
                this.addErrorMessage(extendedDataEntity, tip);
            }

            String bookType = DynamicObjectUtils.getString(dataEntity, "booktype");
            if (StringUtils.isBlank(bookType)) {
                String tip = getTip("预订类型");
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

    //endregion

    //region 校验库存组织

    private void checkInventoryMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //4.在选择“库存组织”后，“仓库”必选填写；
        DynamicObject inventoryOrg = DynamicObjectUtils.getDynamicObject(dataEntity, "inventoryorgid");
        // A warehouse is required only once an inventory organization is set. Together with the
        // self-pickup check, a self-pickup order therefore needs both fields.
        if (inventoryOrg != null) {
            DynamicObject stock = DynamicObjectUtils.getDynamicObject(dataEntity, "erpstockid");
            if (stock == null) {
                String tip = getTip("仓库");
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

    //endregion

    //region 校验序列号字段

    private void checkSerialNumberMustInput(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // The serial-number rule depends on the header's materialinv setting, not on entry rows.
        DynamicObject materialInv = DynamicObjectUtils.getDynamicObject(dataEntity, "materialinv");
        boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
        if (isEnableSerial) {
            //5.“物料”启用“序列号”管理时，在“是否配送”、“是否自提”、“是否预约”均未勾选时，“序列号”必填；
            boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
            boolean isSelfPickup = DynamicObjectUtils.getBoolean(dataEntity, "isselfpickup");
            boolean isBook = DynamicObjectUtils.getBoolean(dataEntity, "isbook");
            DynamicObject snMainFile = DynamicObjectUtils.getDynamicObject(dataEntity, "snmainfile");
            String saleOption = DynamicObjectUtils.getString(dataEntity, "saleoption");

            //出售方式为0时序列号不是必填
            if (StringUtils.equals(saleOption, "0")) {
                return;
            }

            // A serial main file is required only when none of delivery, self pickup or booking is
            // set. For example, all three false with snmainfile null adds the tip.
            if (!isDelivery && !isSelfPickup && !isBook && snMainFile == null) {
                String tip = getTip("序列号");
                this.addErrorMessage(extendedDataEntity, tip);
            }
        }
    }

    //endregion

    //region 校验日期

    private void checkDate(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Ordering is checked only when both delivery and install are set and both dates are
        // present. Missing dates were already reported by the earlier checks.
        boolean isDelivery = DynamicObjectUtils.getBoolean(dataEntity, "isdelivery");
        boolean isInstall = DynamicObjectUtils.getBoolean(dataEntity, "isinstall");

        if (isDelivery && isInstall) {
            Date deliveryDate = DynamicObjectUtils.getDate(dataEntity, "deliverytime");
            Date installDate = DynamicObjectUtils.getDate(dataEntity, "installtime");

            if (installDate != null && deliveryDate != null) {
                //判断是否变更退货
                boolean isChangeReturnOrReturn = CommonUtils.isChangeReturnOrReturn(dataEntity, dataEntity);

                //安装日期不能小于配送日期
                if (!isChangeReturnOrReturn && installDate.compareTo(deliveryDate) < 0) {
                    this.addErrorMessage(extendedDataEntity, "安装日期不能小于配送日期，请重新调整。");
                }

                //变更退货时，安装日期不能大于配送日期
                if (isChangeReturnOrReturn && installDate.compareTo(deliveryDate) > 0) {
                    this.addErrorMessage(extendedDataEntity, "安装日期不能大于配送日期，请重新调整。");
                }
            }
        }
    }

    //endregion

    //region 校验赠品是否超过订金

    private void checkGiftValue(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Three gates must all pass before amounts are compared: the order has gifts, the store
        // parameter does not allow gift excess, and the order is flagged for gift checking. Orders
        // without gifts never read the system parameter.
        boolean isPresent = DynamicObjectUtils.getBoolean(dataEntity, "ispresent");
        if (!isPresent) {
            return;
        }

        long orgId = DynamicObjectUtils.getPkValue(dataEntity, "bizorgid");
        long branchId = DynamicObjectUtils.getPkValue(dataEntity, "salebranchid");

        boolean isAllowGiftExcess = SystemParamUtil.isAllowGiftExcess(orgId, branchId);
        //1.门店参数允许赠品超额时不需要校验
        if (isAllowGiftExcess) {
            return;
        }

        boolean isCheckPresent = DynamicObjectUtils.getBoolean(dataEntity, "ischeckpresent");
        //2.当前订单没有进行赠品校验时不需要校验
        if (!isCheckPresent) {
            return;
        }

        BigDecimal sumAmount = DynamicObjectUtils.getBigDecimal(dataEntity, "sumamount");
        BigDecimal giftValue = DynamicObjectUtils.getBigDecimal(dataEntity, "giftvalue");

        //3.赠品总价不能大于总金额
        if (giftValue.compareTo(sumAmount) > 0) {
            this.addErrorMessage(extendedDataEntity, "赠品金额超过订金，不允许赠送，请重新选择或重新维护订金。");
        }
    }

    //endregion

    private String getTip(String suffix) {
        // Wraps the field label in Chinese quotes inside a fill-in prompt. Every required-field
        // message in this validator uses this format.
        return String.format("请填写“%s”。", suffix);
    }
}
