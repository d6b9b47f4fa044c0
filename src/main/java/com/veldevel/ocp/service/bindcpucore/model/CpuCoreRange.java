/*
 * Models a set of CPU core numbers as inclusive integer ranges and converts it to and from
 * comma-separated text such as "0-3,8". Parsing sorts and merges overlapping or adjacent ranges.
 * Intersection and cover checks work on the range lists as they are held.
 */
package com.veldevel.ocp.service.bindcpucore.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.apache.commons.lang3.Range;

@Data
@AllArgsConstructor
public class CpuCoreRange {
    private List<Range<Integer>> ranges;

    public CpuCoreRange() {
        this.ranges = new ArrayList<>();
    }

    /**
     * True when there are no ranges or when every range is a single core, so a set parsed from
     * "2,5" counts as empty.
     */
    public boolean isEmpty() {
        return ranges.isEmpty() || !ranges.stream().anyMatch(range -> !range.getMinimum().equals(range.getMaximum()));
    }

    /**
     * Returns null for null or empty input; a segment that is not a number makes Integer.parseInt
     * throw NumberFormatException.
     */
    public static CpuCoreRange fromString(String formatString) {
        if (formatString == null || formatString.isEmpty()) {
            return null;
        }

        CpuCoreRange cpuCoreRange = new CpuCoreRange();
        String[] rangeStrings = formatString.split(",");

        for (String rs : rangeStrings) {
            if (rs.contains("-")) {
                String[] bounds = rs.split("-");
                cpuCoreRange.ranges.add(Range.between(Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1])));
            } else {
                int singleNumber = Integer.parseInt(rs);
                cpuCoreRange.ranges.add(Range.between(singleNumber, singleNumber));
            }
        }

        // 处理范围的并集
        List<Range<Integer>> sortedRanges = new ArrayList<>(cpuCoreRange.ranges);
        Collections.sort(sortedRanges, Comparator.comparing(Range::getMinimum));

        List<Range<Integer>> unionResult = new ArrayList<>();
        Range<Integer> currentUnion = sortedRanges.get(0);

        for (int i = 1; i < sortedRanges.size(); i++) {
            Range<Integer> nextRange = sortedRanges.get(i);

            // After sorting by lower bound, overlapping or touching ranges merge in one pass:
            // "0-3,5,4" sorts to 0-3, 4-4, 5-5 and merges to 0-5.
            if (currentUnion.isOverlappedBy(nextRange) || currentUnion.getMaximum().equals(nextRange.getMinimum() - 1)) {
                currentUnion = Range.between(currentUnion.getMinimum(), Math.max(currentUnion.getMaximum(), nextRange.getMaximum()));
            } else {
                unionResult.add(currentUnion);
                currentUnion = nextRange;
            }
        }

        unionResult.add(currentUnion);

        return new CpuCoreRange(unionResult);
    }

    /**
     * Writes every range as min-max, even a single core, so ranges 0-5 and 8-8 become "0-5,8-8".
     */
    public String formatString() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < ranges.size(); i++) {
            Range<Integer> r = ranges.get(i);
            sb.append(r.getMinimum()).append("-").append(r.getMaximum());

            if (i < ranges.size() - 1) {
                sb.append(",");
            }
        }

        return sb.toString();
    }

    /**
     * The result comes only from the given list: it intersects the first element with each later
     * one in turn and stops early once nothing is left. A null or empty list gives an empty set.
     */
    public CpuCoreRange intersection(List<CpuCoreRange> ranges) {
        if (ranges == null || ranges.isEmpty()) {
            return new CpuCoreRange(Collections.emptyList());
        }
        List<Range<Integer>> intersectionRanges = new ArrayList<>(ranges.get(0).getRanges());
        for (int i = 1; i < ranges.size(); i++) {
            intersectionRanges = getIntersection(intersectionRanges, ranges.get(i).getRanges());
            if (intersectionRanges.isEmpty()) {
                break;
            }
        }
        return new CpuCoreRange(intersectionRanges);
    }

    /**
     * Compares every pair of ranges and keeps the overlap of each pair; [0-5] against [3-8, 10-12]
     * gives [3-5].
     */
    private List<Range<Integer>> getIntersection(List<Range<Integer>> ranges1, List<Range<Integer>> ranges2) {
        List<Range<Integer>> intersection = new ArrayList<>();

        for (Range<Integer> range1 : ranges1) {
            for (Range<Integer> range2 : ranges2) {
                if (range1.isOverlappedBy(range2)) {
                    int start = Math.max(range1.getMinimum(), range2.getMinimum());
                    int end = Math.min(range1.getMaximum(), range2.getMaximum());
                    intersection.add(Range.between(start, end));
                }
            }
        }

        return intersection;
    }

    /**
     * Each given range must fit wholly inside one of this set's ranges, so 2-5 is not covered by
     * separately stored 0-3 and 4-7. An argument with no ranges is always covered.
     */
    public boolean isCover(CpuCoreRange cpuCoreRange) {
        for (Range<Integer> range : cpuCoreRange.getRanges()) {
            boolean covered = false;
            for (Range<Integer> thisRange : ranges) {
                if (thisRange.containsRange(range)) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }
}
