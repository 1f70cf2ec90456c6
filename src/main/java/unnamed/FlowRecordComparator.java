/*
 * Orders AppTraffic entries by descending total of up plus down flow at one array slot, read from
 * either mobileRecord or hide_mobileRecord. Call setSortParam before sorting to choose the record
 * (0 or 1) and the slot.
 */
package unnamed;

import com.valvalio.android.sjbtj.nettraffic.TrafficData.AppTraffic;
import java.util.Comparator;

public class FlowRecordComparator implements Comparator<AppTraffic> {

    @Override
    public int compare(AppTraffic one, AppTraffic another) {
        long totalFlow1 = 0;
        long totalFlow2 = 0;
        // With a sortType other than 0 or 1, both totals stay 0, so every pair compares equal and
        // a stable sort keeps the input order.
        switch (sortType) {
            case 0:
                totalFlow1 = one.mobileRecord.up_flow[sortIndex] + one.mobileRecord.down_flow[sortIndex];
                totalFlow2 = another.mobileRecord.up_flow[sortIndex] + another.mobileRecord.down_flow[sortIndex];
                break;
            case 1:
                totalFlow1 = one.hide_mobileRecord.up_flow[sortIndex] + one.hide_mobileRecord.down_flow[sortIndex];
                totalFlow2 = another.hide_mobileRecord.up_flow[sortIndex] + another.hide_mobileRecord.down_flow[sortIndex];
                break;
        }

        // descending by total flow
        return totalFlow1 > totalFlow2 ? -1 : (totalFlow1 < totalFlow2 ? 1 : 0);
    }

    /**
     * Defaults to 0, which selects mobileRecord. sortIndex must lie within the flow arrays, or
     * compare throws ArrayIndexOutOfBoundsException.
     */
    private int sortType;
    private int sortIndex = 0;

    public void setSortParam(int st, int si) {
        sortType = st;
        sortIndex = si;
    }

}
