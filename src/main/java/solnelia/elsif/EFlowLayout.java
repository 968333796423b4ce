/*
 * View group that lays its children left to right and starts a new row when the next child does
 * not fit in the width. Rows are as tall as their tallest child; GONE children are skipped. Its
 * measured height is the real content height, so it scrolls inside a ScrollView. The A-Z search
 * dialogs fill it with letter buttons.
 */
package solnelia.elsif;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class EFlowLayout extends ViewGroup {

	public EFlowLayout(Context context) {
		super(context);
	}

	/**
	 * Places the children in rows within largura (unlimited when 0 or less); lays them out when
	 * layout is true. Returns the height used, padding included.
	 */
	private int Distribui(int largura, boolean layout) {
		int x = getPaddingLeft(), y = getPaddingTop(), altLinha = 0;
		int limite = largura > 0 ? largura - getPaddingRight() : Integer.MAX_VALUE;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getVisibility() == GONE)
				continue;
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > limite) {
				x = getPaddingLeft();
				y += altLinha;
				altLinha = 0;
			}
			if (layout)
				v.layout(x, y, x + w, y + h);
			x += w;
			altLinha = Math.max(altLinha, h);
		}
		return y + altLinha + getPaddingBottom();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int modo = MeasureSpec.getMode(widthMeasureSpec);
		int largura = modo == MeasureSpec.UNSPECIFIED ? 0 : MeasureSpec.getSize(widthMeasureSpec);
		int larguraUsada = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getVisibility() != GONE) {
				measureChild(v, widthMeasureSpec, heightMeasureSpec);
				larguraUsada += v.getMeasuredWidth();
			}
		}
		int altura = Distribui(largura, false);
		setMeasuredDimension(modo == MeasureSpec.EXACTLY ? largura : largura > 0 ? Math.min(largura, larguraUsada) : larguraUsada,
				resolveSize(altura, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Distribui(r - l, true);
	}
}
