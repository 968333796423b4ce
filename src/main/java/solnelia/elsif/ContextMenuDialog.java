/*
 * Replaces a platform context menu with a dialog that lists the same entries as a column of
 * buttons. PrepareDialog copies each menu item's id and title into mItems, empties the menu it was
 * given and shows the dialog. The adapter is attached when the dialog is shown and turns each
 * mItems entry into a button row. A button click builds a bare MenuItem carrying only the stored
 * id, hands it to the listener set through setonMenuListener and closes the dialog. The listener
 * must be set before a button is clicked; without one a click neither reports nor closes the
 * dialog.
 */
package solnelia.elsif;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ContextMenuDialog extends Dialog {

    /**
     * Entries shown in the dialog, in insertion order. PrepareDialog and addMenuItem fill it, and
     * the adapter reads it live, so row N is mItems.get(N).
     */
    private ArrayList<mnuItem> mItems = new ArrayList<mnuItem>();
    private ListView lvItems;
    /**
     * The show listener replaces this with a fresh adapter, and this first instance is never
     * attached to a list.
     */
    private lvAdapter mAdapter = new lvAdapter();
    /**
     * Null until setonMenuListener is called; clicks are ignored while it is null.
     */
    private onMenuSel mSelMenuListener = null;
    
    
    /**
     * One row: menuPosition holds the menu item id reported back on click, not a list index, and
     * menuText is the button label.
     */
    private class mnuItem {
		int menuPosition=0;
		String menuText="";
	}
    
    private class lvAdapter extends BaseAdapter {

        public lvAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mItems.get(arg0);
        }

        @Override
        public long getItemId (int arg0) {
            // Row ids are just list positions; the menu id travels in the button tag instead.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when the ListView has no recycled row to reuse. A recycled row keeps
            // its button, which is relabelled below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contextmenudialog_row, null);
            }
            Button bt = (Button) convertView.findViewById(R.id.butRowMenuItem);
            // Stores the menu id as a boxed Integer tag so the click handler reads it back from
            // the clicked view, which stays right even when the row is recycled for another
            // position.
            bt.setTag(mItems.get(position).menuPosition);
            bt.setText(mItems.get(position).menuText);
            
            // Binding the row attaches a new listener each time, replacing the one from the row's
            // previous position.
            bt.setOnClickListener(new View.OnClickListener() {
				int ret=0;
				
                public void onClick(View v) {
                    // Round-trips the Integer tag through its text form: for an item with id 42
                    // the tag prints as "42" and ret becomes 42.
                    ret = Integer.valueOf(v.getTag().toString());
                    // Without a listener the click does nothing and the dialog stays open.
                    if (mSelMenuListener!=null){
                    		// Minimal MenuItem that only carries the selected item id
                    		MenuItem mi = new MenuItem() {                			
                    			// The only member that carries data: the id captured in ret when
                    			// the button was clicked.
                    			@Override
                    			public int getItemId() {
                    				return ret;
                    			}
                    			
                    			// Every other getter reports a disabled, unchecked item with no
                    			// title, icon, intent or submenu, so receivers can rely only on
                    			// getItemId.
                    			@Override
                    			public boolean isEnabled() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public boolean isCheckable() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public boolean isChecked() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public boolean isVisible() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public boolean hasSubMenu() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public SubMenu getSubMenu() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public CharSequence getTitleCondensed() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public CharSequence getTitle() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public char getNumericShortcut() {
                    				return 0;
                    			}
                    			
                    			@Override
                    			public Intent getIntent() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public ContextMenu.ContextMenuInfo getMenuInfo() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public int getGroupId() {
                    				return 0;
                    			}
                    			
                    			@Override
                    			public Drawable getIcon() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public int getOrder() {
                    				return 0;
                    			}
                    			
                    			@Override
                    			public char getAlphabeticShortcut() {
                    				return 0;
                    			}
                    			
                    			@Override
                    			public ActionProvider getActionProvider() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public View getActionView() {
                    				return null;
                    			}
                    			
                    			@Override
                    			public boolean collapseActionView() {
                    				return false;
                    			}
                    			

                    			@Override
                    			public boolean expandActionView() {
                    				return false;
                    			}
                    			
                    			@Override
                    			public boolean isActionViewExpanded() {
                    				return false;
                    			}
                    			

                    			
                    			// All setters ignore their arguments and return null instead of
                    			// the item, so chained setter calls on it would throw
                    			// NullPointerException.
                    			@Override
                    			public MenuItem setActionProvider(ActionProvider actionProvider) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public void setShowAsAction(int actionEnum) {
                    			}
                    			
                    			@Override
                    			public MenuItem setShowAsActionFlags(int actionEnum) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setActionView(int resId) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setIntent(Intent intent) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setIcon(Drawable icon) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setIcon(int iconRes) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setEnabled(boolean enabled) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setChecked(boolean checked) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setCheckable(boolean checkable) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setAlphabeticShortcut(char alphaChar) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setActionView(View view) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setVisible(boolean visible) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setTitle(CharSequence title) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setTitle(int title) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setTitleCondensed(CharSequence title) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setShortcut(char numericChar,char alphaChar) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setOnMenuItemClickListener (OnMenuItemClickListener menuItemClickListener) {
                    				return null;
                    			}
                    			
                    			@Override
                    			public MenuItem setNumericShortcut(char numericChar) {
                    				return null;
                    			}
                    		};
                    		
                    		// The listener runs before dismiss, so it sees the dialog still
                    		// showing.
                    		mSelMenuListener.onMenu(mi);
                        dismiss();
                    };

                }
            });
            return convertView;
        }
    }


	public interface onMenuSel{
		  /**
		   * Receives the minimal MenuItem built on click; only its getItemId carries the chosen
		   * entry's id.
		   */
		  public abstract void  onMenu(MenuItem item);
	}
    
    
    /**
     * Used by the row inflater in lvAdapter.getView and for the ListView built in PrepareDialog.
     */
    private Context mctx;

    public ContextMenuDialog(Context context, String title) {
        super(context);
        mctx=context;
        setTitle(title);
        // Back key and touches outside both close the dialog without calling the listener.
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
    
    public void setonMenuListener(onMenuSel sel){
        mSelMenuListener =  sel;
    }


    /**
     * Moves the entries of a context menu into this dialog and returns the same menu object. On
     * platform major versions below 7 the menu is returned untouched and the dialog is never
     * shown. Otherwise every item's id and title are copied, the menu and its header are cleared,
     * and the dialog is shown. Each call adds another ListView and appends the items again, so
     * call it once per dialog.
     */
    public ContextMenu PrepareDialog (ContextMenu menu) {
        lvItems = new ListView(mctx);
        String valVersaoActual=Build.VERSION.RELEASE;
        // Keeps only the major part of the release string, so "8.1.0" becomes "8". A release such
        // as "10" has no dot and is used whole.
        if (valVersaoActual.contains("."))
           valVersaoActual=valVersaoActual.substring(0,valVersaoActual.indexOf('.'));
        int versao=Integer.valueOf(valVersaoActual);
        if (versao<7) {
            return menu;
        }
        addContentView (lvItems, new ViewGroup.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        lvItems.setMinimumHeight(100);
        // Attaches the adapter only once the dialog is showing, by which point the loop below has
        // filled mItems.
        setOnShowListener(new OnShowListener() {

            public void onShow(DialogInterface dialog) {
                mAdapter =new lvAdapter ();
                lvItems.setAdapter (mAdapter);
            }
        });


        for (int i=0; i<menu.size(); i++) {
        	mnuItem mi = new mnuItem();
        	mi.menuPosition=menu.getItem(i).getItemId();
        	mi.menuText=menu.getItem(i).getTitle().toString();
        	mItems.add(mi);
        }
        // Clearing must follow the copy loop, because the loop reads its items from this menu.
        menu.clear();
        menu.clearHeader();
        show ();

        return menu;
    }
    
    /**
     * Appends an entry with the given menu id and label to the list the adapter reads. If called
     * before PrepareDialog, the entry is listed ahead of the menu's own items.
     */
    public void addMenuItem (int position, String text) {
    	    mnuItem mi = new mnuItem();
        mi.menuPosition=position;
        mi.menuText=text;
    	    mItems.add(mi);
    }

}
