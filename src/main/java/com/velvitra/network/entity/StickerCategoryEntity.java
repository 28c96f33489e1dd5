/*
 * A data holder for one sticker category, with short fields named after the keys of list.json.
 */
package com.velvitra.network.entity;

import java.util.List;

/**
 * One sticker category of list.json. t: 1 the app's own stickers, 2 an offer of the sticker package pkg,
 * 3 an installed sticker package; ic: the tab icon's asset path; d: the stickers.
 */
public class StickerCategoryEntity {
    private int t;
    private String pkg;
    private String ic;
    /**
     * Only a getter is declared for d; nothing in this class sets it.
     */
    private List<StickerDetailEntity> d;

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getIc() {
        return ic;
    }

    public void setIc(String ic) {
        this.ic = ic;
    }

    public List<StickerDetailEntity> getD() {
        return d;
    }
}
