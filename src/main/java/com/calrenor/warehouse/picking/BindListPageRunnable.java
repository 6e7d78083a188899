/*
 * Defers binding one list page in MainActivity by capturing the page UI, a title and a start/count
 * pair. run passes them on unchanged, so a page bound later still uses the range fixed at
 * creation.
 */
package com.calrenor.warehouse.picking;

final class BindListPageRunnable implements Runnable {
    private final MainActivity activity;
    private final MainActivity.ListPageUi ui;
    private final String title;
    private final int start;
    private final int count;

    BindListPageRunnable(MainActivity activity, MainActivity.ListPageUi ui, String title, int start, int count) {
        this.activity = activity;
        this.ui = ui;
        this.title = title;
        this.start = start;
        this.count = count;
    }

    public final void run() {
        activity.bindListRows(ui, title, start, count);
    }
}
