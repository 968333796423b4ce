/*
 * Button that rescales its compound images to its laid-out height and swaps in grayscale copies
 * while disabled. A global layout listener calls _ResizeImgs whenever the height changes, and
 * _ResizeImgs reapplies bitmap copies through the Drawable overload. setEnabled(false) stores the
 * current images once and shows gray versions. setEnabled(true) restores them, or reloads the
 * resource ids recorded by the int overload, and then resizes again.
 */
package solnelia.elsif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;

public class EButton extends Button {

    Context m_ctx;
    /**
     * Set by _setAutoResizeImgs; false stops both layout-driven resizing and resizing on
     * re-enable.
     */
    boolean m_AutoResizeImgs = true;
    int image_res_top = 0;
    int image_res_left = 0;
    int image_res_bottom = 0;
    int image_res_right = 0;
    /**
     * Height at the last resize; starting at -1 makes the first layout trigger one.
     */
    int altura_resize = -1;
    /**
     * Images in place before disabling, in left, top, right, bottom order; null when none are
     * held.
     */
    Drawable[] m_savedDrawables;


    public EButton(Context context) {
        super(context);
        m_ctx = context;
        Init();
    }

    public EButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_ctx = context;
        Init();
    }

    public EButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_ctx = context;
        Init();
    }

    /**
     * Only this int overload records resource ids; the Drawable calls made inside this class leave
     * the ids and the saved set untouched. Dropping the saved set stops a later re-enable from
     * bringing back images that were replaced here.
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds (int left, int top, int right, int bottom) {
        this.image_res_top = top;
        this.image_res_left = left;
        this.image_res_bottom = bottom;
        this.image_res_right = right;
        this.m_savedDrawables = null;

        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    public void _setAutoResizeImgs(boolean autoResizeImgs){
        m_AutoResizeImgs = autoResizeImgs;
    }

    /**
     * Each non-null image becomes a bitmap resized using the height minus 20 and the full width;
     * an image that fails keeps its current drawable.
     */
    public void _ResizeImgs() {

        Drawable[] arrDrawables = getCompoundDrawables();

        for(int i = 0; i < arrDrawables.length; i++) {
            Drawable drawable = arrDrawables[i];
            if(drawable != null) {
                try {
                    Bitmap bmImg = Funcoes.bitmap_drawableToBitmap(drawable);
                    Bitmap bmNew = Funcoes.bitmap_getResizedBitmap(bmImg, this.getHeight() - 20, this.getWidth());
                    BitmapDrawable d = new BitmapDrawable(getResources(), bmNew);
                    arrDrawables[i] = d;
                } catch (Exception ex) {
                    continue;
                }
            }
        }

        // Reapplies the images in getCompoundDrawables order, with a 10 pixel gap to the text.
        setCompoundDrawablePadding(10);
        setCompoundDrawablesWithIntrinsicBounds(arrDrawables[0], arrDrawables[1], arrDrawables[2], arrDrawables[3]);
    }

    private void Init() {

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout () {
                // Comparing against altura_resize means that a layout pass with an unchanged
                // height does not resize again.
                if(m_AutoResizeImgs && getHeight() != altura_resize) { altura_resize = getHeight(); _ResizeImgs(); }
            }
        });

    }

    @Override
    public void setEnabled(boolean enabled) {

        if(!enabled) {

            Drawable[] arrDrawables = getCompoundDrawables();
            // Saved only when the slot is empty, so disabling twice keeps the coloured originals
            // rather than gray copies.
            if(m_savedDrawables == null) m_savedDrawables = arrDrawables.clone();
            BitmapDrawable bmDraw_left;
            BitmapDrawable bmDraw_top;
            BitmapDrawable bmDraw_right;
            BitmapDrawable bmDraw_bottom;

            Drawable dwLeft = arrDrawables[0];
            if(dwLeft != null) {
                Bitmap bm = Funcoes.bitmap_drawableToBitmap(dwLeft);
                bm = Funcoes.bitmap_getGrayScaleBitmap(bm);
                bmDraw_left = new BitmapDrawable(getResources(), bm);
            } else bmDraw_left = null;

            Drawable dwTop = arrDrawables[1];
            if(dwTop != null) {
                Bitmap bm = Funcoes.bitmap_drawableToBitmap(dwTop);
                bm = Funcoes.bitmap_getGrayScaleBitmap(bm);
                bmDraw_top = new BitmapDrawable(getResources(), bm);
            } else bmDraw_top = null;

            Drawable dwRight = arrDrawables[2];
            if(dwRight != null) {
                Bitmap bm = Funcoes.bitmap_drawableToBitmap(dwRight);
                bm = Funcoes.bitmap_getGrayScaleBitmap(bm);
                bmDraw_right = new BitmapDrawable(getResources(), bm);
            } else bmDraw_right = null;

            Drawable dwBottom = arrDrawables[3];
            if(dwBottom != null) {
                Bitmap bm = Funcoes.bitmap_drawableToBitmap(dwBottom);
                bm = Funcoes.bitmap_getGrayScaleBitmap(bm);
                bmDraw_bottom = new BitmapDrawable(getResources(), bm);
            } else bmDraw_bottom = null;

            setCompoundDrawablesWithIntrinsicBounds(bmDraw_left, bmDraw_top, bmDraw_right, bmDraw_bottom);

        } else {
            // Clearing the saved set before restoring keeps the next disable from reusing stale
            // images. Without a saved set, images come from the recorded ids, which stay 0 (no
            // image) if none were set.
            if(m_savedDrawables != null) {
                Drawable[] saved = m_savedDrawables;
                m_savedDrawables = null;
                setCompoundDrawablesWithIntrinsicBounds(saved[0], saved[1], saved[2], saved[3]);
            } else setCompoundDrawablesWithIntrinsicBounds(image_res_left, image_res_top, image_res_right, image_res_bottom);
            // Restored images may not match the current height, so they are scaled again once the
            // view has a height.
            if(m_AutoResizeImgs && getHeight() > 0) _ResizeImgs();
        }

        super.setEnabled(enabled);

    }
}
