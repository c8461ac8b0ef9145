/*
 * Blocks the unaudit of sales stock-out bills when a serial number on one of their goods entries
 * has since been moved by another document. validate first fills the notUnAuditSnFileIdSet field
 * in one batch pass over all bills. That pass collects the serial ids from each goods entry's
 * sub-entries, loads the movement track records for those serials in one query, and takes the
 * record with the largest id as each serial's latest movement. checkCanNotUnAuditEntity then walks
 * each bill again and adds an error for every serial sub-entry whose key is in the set. The set
 * must therefore be built before any per-bill check runs.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 销售出库单-反审核校验唯一码:
 * 判断销售出库分录唯一码是否发生后续业务
 * 
 *
 */
public class StockOutUnAuditSNValidator extends AbstractValidator {

    // 最新流水不属于当前单据分录的唯一码主档Id, kept per bill as "billId_snFileId"
    private Set<String> notUnAuditSnFileIdSet = new HashSet<>();
    
    @Override
    public void validate() {
        
        // 根据条件获取单据分录唯一码信息
        notUnAuditSnFileIdSet = getNotUnAuditSnFileIdSet(this.dataEntities);
        
        // 数据为空，返回不做任何处理。
        if (this.dataEntities == null || this.dataEntities.length == 0) {
            return;
        }

        // Each bill is checked on its own and may collect several errors, one per blocked serial
        // sub-entry, so the same item number can be reported more than once.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 判断单据是否可以反审核
            checkCanNotUnAuditEntity(dataEntity);
        }
    }

    /**
     * 判断单据是否可以反审核
     * 
     * @param dataEntity
     */
    private void checkCanNotUnAuditEntity(ExtendedDataEntity dataEntity) {
        DynamicObject billDynObj = dataEntity.getDataEntity();
        DynamicObjectCollection entryColl = billDynObj.getDynamicObjectCollection("goodslist");
        // 单据分录为空，返回
        if (CollectionUtils.isEmpty(entryColl)) {
            return;
        }
        DynamicObject itemDynObj = null;
        DynamicObjectCollection snEntryColl = null;

        long snFileId = 0L;
        String tipMsg = "";
        String itemNumber = "";
        for (DynamicObject entryDynObj : entryColl) {
            itemDynObj = entryDynObj.getDynamicObject("itemid");
            // Entries with no item, or an item id of 0, are skipped here just as when the set was
            // built, so both walks see the same entries.
            if (itemDynObj == null || itemDynObj.getLong("id") == 0L) {
                continue;
            }

            // 唯一码子分录
            snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
            itemNumber = itemDynObj.getString("number");
            for (DynamicObject snEntryDynObj : snEntryColl) {
                snFileId = snEntryDynObj.getLong("serialid_id");
                
                // The key joins the bill id and the serial id, so bill 1001 holding serial 55 is
                // looked up as "1001_55". A serial blocked for one bill therefore does not block
                // another bill in the same batch.
                if (notUnAuditSnFileIdSet.contains(billDynObj.getLong("id") + "_" + snFileId)) {
                    // The message text is loaded from resources by its key, and the item number
                    // fills the %s placeholder.
                    tipMsg = String.format(ResManager.loadKDString("商品编码为%s的序列号已发生后续业务。",
                            "StockOutUnAuditSNValidator_0", "occ-ocbmall-opplugin", new Object[0]), itemNumber);

                    this.addErrorMessage(dataEntity, tipMsg);
                }
            }
        }
    }

    /**
     * 获取最新流水不属于当前单据分录的唯一码主档id
     * 
     * @param billDataEntities
     * @return "billId_snFileId" of each serial blocked in that bill
     */
    private Set<String> getNotUnAuditSnFileIdSet(ExtendedDataEntity[] billDataEntities) {

        DynamicObject billDynObj = null;
        DynamicObjectCollection entryColl = null;
        DynamicObject itemDynObj = null;
        DynamicObjectCollection snEntryColl = null;

        long snFileId = 0L;
        // 所有出库单据中的唯一码id
        Set<Long> billSNSet = new HashSet<>();
        // 最新流水不属于当前单据分录的唯一码主档Id, kept per bill as "billId_snFileId"
        Set<String> notUnAuditSnFileIdSet = new HashSet<>();
        // The first pass gathers distinct serial ids across every bill in the batch, so all their
        // track records can be fetched with a single load instead of one query per serial.
        for (ExtendedDataEntity dataEntity : billDataEntities) {
            billDynObj = dataEntity.getDataEntity();
            entryColl = billDynObj.getDynamicObjectCollection("goodslist");
            // 单据分录为空，跳过
            if (entryColl == null || entryColl.size() <= 0) {
                continue;
            }

            for (DynamicObject entryDynObj : entryColl) {
                itemDynObj = entryDynObj.getDynamicObject("itemid");
                if (itemDynObj == null || itemDynObj.getLong("id") == 0L) {
                    continue;
                }

                // 唯一码子分录
                snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                // 唯一码不为空
                for (DynamicObject snEntryDynObj : snEntryColl) {
                    snFileId = snEntryDynObj.getLong("serialid_id");
                    // Serial ids of zero or below mean no serial is set on the sub-entry, and they
                    // are kept out of the query filter.
                    if (snFileId <= 0) {
                        continue;
                    }

                    billSNSet.add(snFileId);
                }
            }
        }

        // With no serials in the batch, an empty set is returned and validate reports no errors.
        if (CollectionUtils.isEmpty(billSNSet)) {
            return notUnAuditSnFileIdSet;
        }
        QFilter snFileIdFilter = new QFilter("snmainfileid", "in", billSNSet.toArray());
        // Only the fields the comparison needs are loaded: the record id, the serial reference,
        // and the bill id, entry id and entity type of the document that moved the serial.
        DynamicObject[] trackDynObjs = BusinessDataServiceHelper.load("ococic_snmovetrack",
            String.join(",", "id", "snmainfileid", "billid",
                "billentryid", "billentityid"),
            new QFilter[] {snFileIdFilter});
        List<DynamicObject> snDynObjTrackList = new ArrayList<>();
        if (trackDynObjs != null && trackDynObjs.length > 0) {

            for (DynamicObject snTrackDynObj : trackDynObjs) {
                snDynObjTrackList.add(snTrackDynObj);
            }

            // 根据唯一码主档id进行分组
            Map<Long, List<DynamicObject>> snTrackDynObjMap =
                snDynObjTrackList.stream().collect(Collectors.groupingBy(snTrackDynObj -> {
                    // Records are grouped by the id of the referenced serial main file, read
                    // through its "_id" field, which matches the serialid_id values collected from
                    // the sub-entries.
                    return snTrackDynObj.getLong("snmainfileid_id");
                }));

            // 唯一码最新的流水
            DynamicObject trackDynObj = null;
            for (ExtendedDataEntity dataEntity : billDataEntities) {
                billDynObj = dataEntity.getDataEntity();
                entryColl = billDynObj.getDynamicObjectCollection("goodslist");
                // 单据分录为空，跳过
                if (entryColl == null || entryColl.size() <= 0) {
                    continue;
                }

                for (DynamicObject entryDynObj : entryColl) {
                    itemDynObj = entryDynObj.getDynamicObject("itemid");
                    if (itemDynObj == null || itemDynObj.getLong("id") == 0L) {
                        continue;
                    }

                    // 唯一码子分录
                    snEntryColl = entryDynObj.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject snEntryDynObj : snEntryColl) {
                        snFileId = snEntryDynObj.getLong("serialid_id");
                        // A serial with no track record at all has no later movement and is never
                        // added to the blocked set.
                        snDynObjTrackList = snTrackDynObjMap.get(snFileId);
                        if (snDynObjTrackList == null) {
                            continue;
                        }

                        // 根据流水id升序排序，取id最大的那个
                        snDynObjTrackList =
                            snDynObjTrackList.stream()
                                .sorted(Comparator
                                    .comparing(snTrackDynObj -> snTrackDynObj.getLong("id")))
                                .collect(Collectors.toList());

                        // After the ascending sort by record id, the last element has the highest
                        // id and is taken as the latest movement. For example, records with ids
                        // 10, 42 and 17 sort to 10, 17, 42, and record 42 is chosen.
                        trackDynObj = snDynObjTrackList.get(snDynObjTrackList.size() - 1);
                        // A serial is blocked in this bill unless its latest movement record points
                        // back to this same bill, this same goods entry and this bill's entity type; any
                        // mismatch means a later document has moved the serial since this
                        // stock-out.
                        if (trackDynObj.getLong("billid") != billDynObj.getLong("id")
                            || trackDynObj.getLong("billentryid") != entryDynObj.getLong("id")
                            || !billDynObj.getDataEntityType().getName()
                                .equals(trackDynObj.getString("billentityid_id"))) {
                            // The bill id is part of the key because the same serial can appear in
                            // several bills of one batch, and only the bill named by the latest
                            // record passes.
                            notUnAuditSnFileIdSet.add(billDynObj.getLong("id") + "_" + snFileId);
                        }
                    }
                }
            }
        }

        // The set can also be empty when the query returns no track records for any collected
        // serial.
        return notUnAuditSnFileIdSet;
    }
}
