package it.Ale.eventsRecorder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import it.Ale.eventsRecorderFree.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A Checkable RelativeLayout that passes on its checked state to any child that implements
 * Checkable
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private boolean checked;
	/**
	 * Filled once in onFinishInflate. Checkable views added to the tree later are not tracked.
	 */
	private List<Checkable> checkables;

	public CheckableRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initialize(attrs);
	}

	public CheckableRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initialize(attrs);
	}

	public CheckableRelativeLayout(final Context context, final int defStyle) {
		super(context);
		initialize(null);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(final boolean newChecked) {
		checked = newChecked;
		// Every tracked child gets the same state, so they all end up matching this layout.
		for (final Checkable check : checkables) {
			check.setChecked(checked);
		}
		// The background marks selection: a color when checked, the platform list selector
		// otherwise.
		if (checked) {
			this.setBackgroundColor(this.getResources().getColor(R.color.longPressSelectionList));
		} else {
			this.setBackgroundResource(android.R.drawable.list_selector_background);
		}
	}

	@Override
	public void toggle() {
		checked = !checked;
		// Each child toggles from its own state, so children stay in step with this layout only if
		// they started in step.
		for (final Checkable check : checkables) {
			check.toggle();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Traverse the view hierarchy of all RelativeLayout children and arrange a final list of all
		// instances of Checkable for later operations on them
		final int childCounts = getChildCount();
		// Only direct children are visited here; collectCheckables recurses into nested groups.
		for (int i=0; i<childCounts; i++) {
			collectCheckables( getChildAt( i ) );
		}
	}
	
	private void initialize(final AttributeSet attrs) {
		checked = false;
		checkables = new ArrayList<Checkable>(5);
	}
	
	private void collectCheckables( final View view ) {
		// Add an element, if it is a Checkable
		if( view instanceof Checkable ) {
			checkables.add( (Checkable)view );
		}
		// Add an element, if it is a container which might contain other Checkable elements
		if( view instanceof ViewGroup ) {
			final ViewGroup container = (ViewGroup)view;
			final int childCounts = container.getChildCount();
			for (int i=0; i<childCounts; i++) {
				collectCheckables( container.getChildAt( i ) );
			}
		}
	}
}
