package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryReportTest {
    @Test
    public void missingJsonGivesEmptyUnscopedReport() throws Exception {
        // Null JSON gives an empty report instead of failing.
        HistoryReport report = HistoryReport.fromJson(null);
        assertEquals("", report.scope);
        assertTrue(report.empty);
        assertTrue(report.categories.isEmpty() && report.extras.isEmpty() && report.withouts.isEmpty());
        // An unknown scope such as "weekly" becomes empty.
        assertEquals("", HistoryReport.fromJson(new JSONObject("{\"scope\":\"weekly\"}")).scope);
        assertEquals("2024-01-02", HistoryReport.fromJson(
                new JSONObject("{\"calendar_date\":\"2024-01-02\"}")).calendarDate);
    }

    @Test
    public void parsesNestedRowsSkippingNonObjects() throws Exception {
        // The asserts below expect rounding 0.3, count -1 and total 9 all to read as 0.
        HistoryReport report = HistoryReport.fromJson(new JSONObject("{\"scope\":\" period \","
                + "\"service_date\":\"2024-01-01\",\"calendar_date\":\"2023-12-31\",\"timezone\":null,"
                + "\"empty\":false,\"rounding_adjustment\":0.3,\"pending_adjustment_count\":-1,"
                + "\"pending_adjustment_total\":9,\"categories\":[1,{\"category_id\":4,\"name\":\" Ποτά \","
                + "\"products\":[null,{\"name\":\"Νερό\",\"quantity\":2,\"total\":1.5}]}],"
                + "\"extras\":[{\"name\":\"Τυρί\",\"quantity\":1}],"
                + "\"withouts\":[\"x\",{\"product_name\":\"Πίτα\",\"name\":null,\"quantity\":3}]}"));
        assertEquals("period", report.scope);
        assertEquals("2024-01-01", report.calendarDate);
        assertEquals("", report.timezone);
        assertFalse(report.empty);
        assertEquals(0, report.roundingAdjustment, 0);
        assertEquals(0, report.pendingAdjustmentCount);
        assertEquals(0, report.pendingAdjustmentTotal, 0);
        HistoryReport.Category category = report.categories.get(0);
        assertEquals(1, report.categories.size());
        assertEquals("Ποτά", category.name);
        assertEquals(1, category.products.size());
        // A product without product_id gets -1.
        assertEquals(-1, category.products.get(0).productId);
        assertEquals(2, category.products.get(0).quantity);
        assertEquals("Τυρί", report.extras.get(0).name);
        assertEquals(1, report.withouts.size());
        // A null name becomes an empty string.
        assertEquals("", report.withouts.get(0).name);
        assertEquals(3, report.withouts.get(0).quantity);
    }
}
