package com.netease.mpay.oversea.ui.base;

/** The activity that holds the account pages: their stack. */
public interface LoginHost {
    /** A page of the stack, by name. */
    class Page {
        public final String name;

        public Page(String name) {
            this.name = name;
        }
    }

    void goBack();

    Page getTop();

    /**
     * Removes just that entry. goBack instead drops the top entry and may end the flow.
     */
    void pop(Page page);
}
