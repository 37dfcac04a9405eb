/*
 * Tracks a position in a stream of matches so that callers can skip the first offset items and
 * stop after limit more; the defaults are offset 0 and limit 1000.
 */
package iot.tmis.top.controllers;

public class Paging {

    private int count = 0;
    private Integer offset = 0;
    private Integer limit = 1000;
    public Integer getOffset() {
        return offset;
    }
    public void setOffset(Integer offset) {
        this.offset = offset;
    }
    public Integer getLimit() {
        return limit;
    }
    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * count advances on every call; with offset 2 and limit 3 the calls return -1, -1, 0, 0, 0,
     * then 1.
     */
    public int moveOn() {
        int flag = 0;
        if (count < offset) {
            flag = -1;
        } else if (count >= offset + limit) {
            flag = 1;
        }
        count++;
        return flag;
    }

    @Override
    public String toString() {
        return "Paging [limit=" + limit + ", offset=" + offset + "]";
    }
}
