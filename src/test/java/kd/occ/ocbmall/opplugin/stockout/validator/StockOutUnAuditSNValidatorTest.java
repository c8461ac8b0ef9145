/*
 * Tests StockOutUnAuditSNValidator by saving movement tracks into the static store, which is never
 * cleared, and un-auditing bills in one batch. Each test compares every bill's messages, in bill
 * order, with the expected list. Together the tests check these rules: the newest track is the one
 * with the largest id, whatever the save order. A serial is blocked when that track names another
 * bill, goods entry or bill entity. Serials without a track, entries without an item and serial 0
 * are not blocked. Every blocked serial gives its own message.
 */
package kd.occ.ocbmall.opplugin.stockout.validator;

import static kd.occ.ocbmall.example.StockOutUnAuditExample.BILL_ENTITY;
import static kd.occ.ocbmall.example.StockOutUnAuditExample.bill;
import static kd.occ.ocbmall.example.StockOutUnAuditExample.entry;
import static kd.occ.ocbmall.example.StockOutUnAuditExample.track;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Each test uses its own serial ids, as the stand-in store is shared. */
class StockOutUnAuditSNValidatorTest {

    /** Un-audits the bills in one batch, as the host does, and gives each bill's messages. */
    private static List<List<String>> unAudit(DynamicObject... bills) {
        // Each bill gets its own wrapper. Messages are stored per wrapper by identity, so the
        // lookup below must use these same objects.
        ExtendedDataEntity[] dataEntities = Arrays.stream(bills).map(ExtendedDataEntity::new)
            .toArray(ExtendedDataEntity[]::new);
        StockOutUnAuditSNValidator validator = new StockOutUnAuditSNValidator();
        validator.setDataEntities(dataEntities);
        validator.validate();
        // Gives one list per bill in the order given; bills without messages get an empty list.
        return Arrays.stream(dataEntities).map(validator::getErrorMessages).collect(Collectors.toList());
    }

    /** The message the validator gives for a blocked serial of the item. */
    private static String message(String itemNumber) {
        // The text must match the validator's exactly. ResManager returns the default text, so no
        // translation is applied.
        return "商品编码为" + itemNumber + "的序列号已发生后续业务。";
    }

    @Test
    void blocksBillWhoseSerialWasMovedLater() {
        // Serial 11's only track names bill 1 and entry 101, so bill 1 is free. Serial 12's newest
        // track, id 3, is a transferbill, so bill 2 is blocked with item B.
        BusinessDataServiceHelper.save(track(1, 11, 1, 101, BILL_ENTITY), track(2, 12, 2, 201, BILL_ENTITY),
            track(3, 12, 9, 901, "transferbill"));
        assertEquals(Arrays.asList(Collections.emptyList(), Collections.singletonList(message("B"))),
            unAudit(bill(1, entry(101, 1, "A", 11)), bill(2, entry(201, 2, "B", 12))));
        // Serial 13 is in both bills of the batch; its newest track is the later bill's, which stays free.
        BusinessDataServiceHelper.save(track(4, 13, 3, 301, BILL_ENTITY), track(5, 13, 4, 401, BILL_ENTITY));
        // Track 5 is serial 13's newest and names bill 4. Bill 3 is therefore blocked, even though
        // bill 4 is in the same batch.
        assertEquals(Arrays.asList(Collections.singletonList(message("C")), Collections.emptyList()),
            unAudit(bill(3, entry(301, 3, "C", 13)), bill(4, entry(401, 4, "D", 13))));
    }

    @Test
    void newestTrackIsTheLargestIdWhateverTheLoadOrder() {
        // Serial 21's largest id, 300, names bill 1 and entry 101, so it is free although it was
        // saved first. Serial 22's id 300 names bill 9, so it blocks item B, even though the
        // last-saved track names bill 1.
        BusinessDataServiceHelper.save(track(300, 21, 1, 101, BILL_ENTITY), track(100, 21, 9, 901, BILL_ENTITY),
            track(200, 21, 9, 901, BILL_ENTITY), track(100, 22, 1, 102, BILL_ENTITY),
            track(300, 22, 9, 901, BILL_ENTITY), track(200, 22, 1, 102, BILL_ENTITY));
        assertEquals(Collections.singletonList(Collections.singletonList(message("B"))),
            unAudit(bill(1, entry(101, 1, "A", 21), entry(102, 2, "B", 22))));
    }

    @Test
    void newestTrackOfAnotherBillEntryOrEntityBlocks() {
        // Serial 31's track has the right entry id but bill 9. Serial 32's track has bill 1 but
        // entry 999 instead of 102. Serial 33's track matches bill and entry but is a
        // transferbill. All three block, and the messages come in entry order.
        BusinessDataServiceHelper.save(track(1, 31, 9, 101, BILL_ENTITY), track(2, 32, 1, 999, BILL_ENTITY),
            track(3, 33, 1, 103, "transferbill"));
        assertEquals(Collections.singletonList(Arrays.asList(message("A"), message("B"), message("C"))),
            unAudit(bill(1, entry(101, 1, "A", 31), entry(102, 2, "B", 32), entry(103, 3, "C", 33))));
    }

    @Test
    void serialWithoutTrackEntryWithoutItemAndSerialZeroAreNotBlocked() {
        // Serial 41 has no track. Serial 0 and serial 42 each have a track naming bill 9. Serial
        // 42 sits in entry 102, which has no item, yet the expected result for the bill is still
        // no message.
        BusinessDataServiceHelper.save(track(1, 42, 9, 901, BILL_ENTITY), track(2, 0, 9, 901, BILL_ENTITY));
        assertEquals(Collections.singletonList(Collections.emptyList()),
            unAudit(bill(1, entry(101, 1, "A", 41, 0), entry(102, 0, null, 42))));
    }

    @Test
    void twoBlockedSerialsInOneEntryGiveTwoMessages() {
        // Both serials of entry 101 have foreign newest tracks, so item A is expected in two
        // messages, one per serial.
        BusinessDataServiceHelper.save(track(1, 51, 9, 901, BILL_ENTITY), track(2, 52, 9, 901, BILL_ENTITY));
        assertEquals(Collections.singletonList(Arrays.asList(message("A"), message("A"))),
            unAudit(bill(1, entry(101, 1, "A", 51, 52))));
    }
}
