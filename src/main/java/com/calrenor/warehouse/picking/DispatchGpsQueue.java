/*
 * Filters a JSON array of GPS samples. Of the last 120 entries, it keeps objects whose recorded_at
 * is at most 290 seconds old and at most 60 seconds ahead of now, and whose coordinates are finite
 * and in range.
 */
package com.calrenor.warehouse.picking;

import org.json.JSONArray;
import org.json.JSONObject;

final class DispatchGpsQueue {
    static JSONArray recent(String raw, long now) {
        JSONArray result = new JSONArray();
        try {
            JSONArray items = new JSONArray(raw);
            for (int index = Math.max(0, items.length() - 120); index < items.length(); index++) {
                JSONObject sample = items.optJSONObject(index);
                if (sample == null) continue;
                long recordedAt = sample.optLong("recorded_at");
                double latitude = sample.optDouble("latitude", Double.NaN);
                double longitude = sample.optDouble("longitude", Double.NaN);
                // With now = 1000, a recorded_at from 710 to 1060 passes. A missing recorded_at
                // reads as 0, so that sample fails.
                if (recordedAt >= now - 290 && recordedAt <= now + 60
                        && Double.isFinite(latitude) && Double.isFinite(longitude)
                        && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
                    result.put(sample);
                }
            }
        } catch (Exception exception) {
            // Malformed queue data is ignored; whatever was read so far is kept.
        }
        return result;
    }
}
