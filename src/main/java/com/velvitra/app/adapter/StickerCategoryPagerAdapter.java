/*
 * Builds ViewPager pages on demand, one for each category. Type 2 becomes a single gift image, and
 * every other type becomes a five-column grid mixing ThemeStickerEntity and StickerDetailEntity
 * items. Grid taps go to the StickerSelectionHandler according to the item's class, and icons come
 * from StickerIconCache through whichever Context owns the assets.
 */
package com.velvitra.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.sweet.snowcamera.b612camera.beautyselfie.R;
import com.velvitra.network.entity.StickerCategoryEntity;
import com.velvitra.network.entity.StickerDetailEntity;
import com.velvitra.network.entity.ThemeStickerEntity;
import com.velvitra.utils.PackageUtils;
import com.velvitra.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page a category: a grid of its stickers or of an installed sticker package's (type 3), or the
 * offer of a sticker package to get (type 2).
 */
public class StickerCategoryPagerAdapter extends PagerAdapter {
    private final List<StickerCategoryEntity> categories;
    private final StickerSelectionHandler handler;

    public StickerCategoryPagerAdapter(List<StickerCategoryEntity> categories, StickerSelectionHandler handler) {
        this.categories = categories;
        this.handler = handler;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page view is itself the key object that instantiateItem returns, so comparing
        // identities is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final StickerCategoryEntity category = categories.get(position);
        Context context = container.getContext();
        View page;
        if (category.getT() == 2) {
            page = new ImageView(context);
            ((ImageView) page).setImageResource(R.drawable.theme_gift);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The package is opened or fetched first; then the handler reports the
                    // category by its package name.
                    PackageUtils.openOrDownload(category.getPkg(), PackageUtils.defaultReferrer());
                    handler.onCategoryClick(v, category.getPkg());
                }
            });
        } else {
            // Holds both entity classes, so each user of it below dispatches on instanceof.
            final List<Object> items = new ArrayList<Object>();
            // For type 3 the returned context belongs to the sticker package when it can be
            // created, and bindCell reads icons through it; otherwise the app's own assets are
            // used.
            final Context assets = category.getT() == 3 ? addPackageStickers(context, category.getPkg(), items)
                : context;
            // Type 3 takes its items only from the package and ignores getD; other types show just
            // getD, and an empty grid when it is null.
            if (category.getT() != 3 && category.getD() != null) {
                items.addAll(category.getD());
            }
            GridView grid = new GridView(context);
            grid.setNumColumns(5);
            grid.setAdapter(new ArrayAdapter<Object>(context, 0, items) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return bindCell(convertView, parent, assets, items.get(position));
                }
            });
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any item that is not a ThemeStickerEntity is cast to StickerDetailEntity; an
                    // item of another class would fail that cast.
                    Object item = items.get(position);
                    if (item instanceof ThemeStickerEntity) {
                        handler.onThemeStickerClick(view, (ThemeStickerEntity) item);
                    } else {
                        handler.onCategoryStickerClick(view, (StickerDetailEntity) item);
                    }
                }
            });
            page = grid;
        }
        // The page must be added to the container and returned, because isViewFromObject matches
        // the view against this return value.
        container.addView(page);
        return page;
    }

    /** Adds "none" and the package's stickers; returns the context that reads their images. */
    private static Context addPackageStickers(Context context, String pkg, List<Object> items) {
        // The "none" entry always comes first, even when the package cannot be read.
        items.add(new ThemeStickerEntity(pkg, "none"));
        try {
            // If the package is not installed this throws, and the grid holds only "none", read
            // with the app's context.
            Context packageContext = context.createPackageContext(pkg, 0);
            for (String file : packageContext.getAssets().list("stickers")) {
                // Only .png files in the package's stickers asset folder become items; for
                // example, a.png and readme.txt give one entry.
                if (file.endsWith(".png")) {
                    items.add(new ThemeStickerEntity(pkg, file));
                }
            }
            return packageContext;
        } catch (Exception e) {
            return context;
        }
    }

    private static View bindCell(View convertView, ViewGroup parent, Context assets, Object item) {
        ImageView cell = convertView != null ? (ImageView) convertView : new ImageView(parent.getContext());
        int padding = ScreenUtils.dp2px(6);
        cell.setPadding(padding, padding, padding, padding);
        boolean none;
        String file;
        if (item instanceof ThemeStickerEntity) {
            none = ((ThemeStickerEntity) item).isNone();
            file = ((ThemeStickerEntity) item).getStickerName();
        } else {
            none = ((StickerDetailEntity) item).isNone();
            // Detail items are named without an extension, so n = bunny looks up
            // stickers/bunny.png.
            file = ((StickerDetailEntity) item).getN() + ".png";
        }
        // A "none" item never reads assets and gets sticker_none; a missing or undecodable image
        // gets sticker_missing.
        Bitmap icon = none ? null : StickerIconCache.get(assets, "stickers/" + file);
        if (icon != null) {
            cell.setImageBitmap(icon);
        } else {
            cell.setImageResource(none ? R.drawable.sticker_none : R.drawable.sticker_missing);
        }
        return cell;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
