/*
 * Runs the serial-number un-audit validator once over two stock-out bills and prints what it
 * reports for each. main first saves serial movement tracks into the in-memory store, so that they
 * are present before the batch is validated. It then builds the bills, passes both to one
 * validator, calls validate, and reads each bill's messages back by its wrapper. The bill, entry
 * and track helpers build records with the property names the test also relies on, and the test
 * reuses them.
 */
package kd.occ.ocbmall.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbmall.opplugin.stockout.validator.StockOutUnAuditSNValidator;

/**
 * Plays the host's part: stores serial movement tracks, builds two stock-out bills, un-audits
 * them through the validator and prints what it reports.
 */
public class StockOutUnAuditExample {

    /** Entity name of the stock-out bills in this example. */
    public static final String BILL_ENTITY = "saleoutbill";

    public static void main(String[] args) {
        // Serial 1 was last moved by bill 10 itself; serial 2 was moved by a later transfer bill.
        BusinessDataServiceHelper.save(track(1, 1, 10, 100, BILL_ENTITY),
            track(2, 2, 20, 200, BILL_ENTITY), track(3, 2, 30, 300, "transferbill"));
        // Bill 10 has entry 100 with serial 1, whose only track points back at bill 10 and entry
        // 100, so this bill is expected to come out free.
        ExtendedDataEntity free = new ExtendedDataEntity(bill(10, entry(100, 7, "ITEM-007", 1)));
        // Serial 2's newest track is id 3, a transferbill, not track 2 that names this bill and
        // entry, so ITEM-008 is expected in a message.
        ExtendedDataEntity blocked = new ExtendedDataEntity(bill(20, entry(200, 8, "ITEM-008", 2)));

        StockOutUnAuditSNValidator validator = new StockOutUnAuditSNValidator();
        // Both bills are validated in one batch, in the way the test's unAudit helper hands bills
        // to the validator.
        validator.setDataEntities(new ExtendedDataEntity[] {free, blocked});
        validator.validate();
        for (ExtendedDataEntity dataEntity : new ExtendedDataEntity[] {free, blocked}) {
            long billId = dataEntity.getDataEntity().getLong("id");
            // Messages are looked up by the same wrapper objects passed to setDataEntities,
            // because the base class keys them by identity. A bill with no messages gets an empty
            // list rather than null.
            if (validator.getErrorMessages(dataEntity).isEmpty()) {
                System.out.println("Bill " + billId + ": may be un-audited.");
            }
            for (String message : validator.getErrorMessages(dataEntity)) {
                System.out.println("Bill " + billId + ": " + message);
            }
        }
    }

    /** A stock-out bill with its goods entries. */
    public static DynamicObject bill(long id, DynamicObject... entries) {
        // set returns the record itself, so calls can be chained. getDynamicObjectCollection
        // creates the goodslist rows on first use, so entries are added to that same list.
        DynamicObject billDynObj = new DynamicObject(BILL_ENTITY).set("id", id);
        for (DynamicObject entryDynObj : entries) {
            billDynObj.getDynamicObjectCollection("goodslist").add(entryDynObj);
        }
        return billDynObj;
    }

    /** A goods entry of the item (none where itemId is 0) with one serial row for each serial id. */
    public static DynamicObject entry(long id, long itemId, String itemNumber, long... serialIds) {
        DynamicObject entryDynObj = new DynamicObject("goodslist").set("id", id);
        // An itemId of 0 leaves itemid unset, which gives an entry with no item; the test uses
        // this for its no-item case.
        if (itemId != 0L) {
            entryDynObj.set("itemid", new DynamicObject("item").set("id", itemId).set("number", itemNumber));
        }
        for (long serialId : serialIds) {
            // Each serial id becomes its own subentryentity row, an id of 0 included. serialid_id
            // holds the id directly rather than a reference.
            entryDynObj.getDynamicObjectCollection("subentryentity")
                .add(new DynamicObject("subentryentity").set("serialid_id", serialId));
        }
        return entryDynObj;
    }

    /** A movement track of a serial, pointing at the bill, goods entry and bill entity that moved it. */
    public static DynamicObject track(long id, long serialId, long billId, long entryId, String entityName) {
        // snmainfileid and billentityid are references, which QFilter.matches compares by their
        // id. The entity reference's id is the entity name, such as "saleoutbill".
        return new DynamicObject("ococic_snmovetrack").set("id", id)
            .set("snmainfileid", new DynamicObject("snmainfile").set("id", serialId))
            .set("billid", billId).set("billentryid", entryId)
            .set("billentityid", new DynamicObject("entity").set("id", entityName));
    }
}
