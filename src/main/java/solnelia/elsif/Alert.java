/*
 * Builds and shows non-cancelable Android dialogs: an info dialog, OK/Cancel and two-button
 * dialogs, and single-choice and multi-choice lists. Every public show method passes empty strings
 * for the parts it does not use and delegates to ShowAlert0. ShowAlert0 resets the selection
 * state, parses "key:text" lookups into parallel key and text arrays, and wires both buttons to
 * the one registered RetAlertListener. Selection state lives in instance fields that the list
 * callbacks write and the button handlers read, so each Alert instance reflects only the dialog it
 * showed last. The listener is read when a button is clicked, so it only needs to be set before
 * the user presses a button.
 */
package solnelia.elsif;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class Alert {
	private Context ctx;
	private AlertDialog.Builder alert;
	/**
	 * Button ids handed to RetAlert: Button1 for the positive button (b1) and Button2 for the
	 * negative button (b2).
	 */
	public static final int Button1= 1;
	public static final int Button2= 2;

    public void setOnRetAlertListener(RetAlertListener eventListener)
    {
        onRetAlert = eventListener;
    }
    /**
     * Holds a single listener; while it is null, button clicks only dismiss the dialog.
     */
    RetAlertListener onRetAlert = null;
    public interface RetAlertListener
   {
        /**
         * selkey and seltext carry the single-choice selection, and listaselecionados carries the
         * ";"-joined checked keys of a multi-select dialog (it is "" otherwise).
         */
        public void RetAlert(Context context,int button,String selkey,String seltext,String listaselecionados);   
    }

    public Alert(Context c)
    {
        ctx = c;
    }

            /**
             * Set only when the last dialog was built from lookupmulti; buildListaSelectedItems
             * reads mchecked only while this is true.
             */
            private boolean monmultisel = false;
            /**
             * mchaves and mlista are parallel arrays: index n holds the key and display text of
             * the nth list entry, and mchecked uses the same index.
             */
            private String[] mchaves;
            private String[] mlista;
            private boolean[] mchecked;
            /**
             * Current single-choice selection; ShowAlert0 resets it to "" before building each
             * dialog.
             */
            private String mselkey = "";
            private String mseltext = "";


            public AlertDialog ShowInfoAlert(String titulo,String mensagem,String b1)
            {
                   // An empty string means "absent" to ShowAlert0, so this dialog has no second
                   // button and no list.
                   return ShowAlert0(titulo,mensagem,b1,"","","","");
            }
            public AlertDialog ShowOkCancelAlert(String titulo,String mensagem)
            {
                // The button labels are fixed; pressing "Cancelar" reports Button2.
                return ShowAlert0(titulo, mensagem, "Ok", "Cancelar", "", "", "");
            }
            public AlertDialog Show2ButtonAlert(String titulo,String mensagem,String b1,String b2)
            {
            	return ShowAlert0(titulo,mensagem,b1,b2,"","","");
            }
            public AlertDialog ShowSingleSelDialog(String titulo,String b1,String b2,String lookup,String selected)
            {
                // selected is compared with the keys, ignoring case, to preselect one entry.
                return ShowAlert0(titulo,"",b1,b2,lookup,"",selected);
            }
            public AlertDialog ShowMultiSelDialog(String titulo, String b1, String b2, String lookup, String selected)
            {
                // selected is itself a ";"-separated list of keys to pre-check.
                return ShowAlert0(titulo, "", b1, b2, "", lookup, selected);
            }
            // lookup / lookupmulti are lists in the form "key:text;key:text;..."
            private AlertDialog ShowAlert0(String titulo,String mensagem,String b1,String b2,String lookup,String lookupmulti,String selected)
            {
                     // Resetting the state here keeps a previous dialog's choices from leaking
                     // into this dialog's button callbacks.
                     monmultisel = false;
                     mselkey = "";
                     mseltext = "";
                     alert = new AlertDialog.Builder(ctx);
                     // The dialog can't be dismissed by back or an outside tap, so it only closes
                     // through a button, which is what fires the listener.
                     alert.setCancelable(false);
                     alert.setTitle(titulo);
              		 if(!"".equals(mensagem))
              		         alert.setMessage(mensagem);
             		 if(!"".equals(b1))
              		   alert.setPositiveButton(b1, new DialogInterface.OnClickListener() {
 			         public void onClick(DialogInterface dialog, int whichButton) {
 			        	 	// The fields are read at click time, so the listener gets the
 			        	 	// selection as it stands when the button is pressed.
 			        	 	if(onRetAlert != null) onRetAlert.RetAlert(ctx,Button1,mselkey,mseltext,buildListaSelectedItems());
 			         }});
 		
             		 if(!"".equals(b2))
              		   alert.setNegativeButton(b2, new DialogInterface.OnClickListener() {
 			         public void onClick(DialogInterface dialog, int whichButton) {
 			        	    if(onRetAlert != null) onRetAlert.RetAlert(ctx, Button2, mselkey, mseltext,buildListaSelectedItems());
 			         }});

                     if(!"".equals(lookup))
                     {
                        // Example: lookup "A:Alpha;B:Beta" with selected "b" gives keys {A,B},
                        // texts {Alpha,Beta}, selIndex 1, mselkey "B" and mseltext "Beta".
                        String[] item = lookup.split(";");
                        String[] item1;
                        int n = 0;
                        int selIndex = -1;
               		    mchaves = new String[item.length];
                        mlista = new String[item.length];
               		    for( n=0;n< item.length;n++)
             		    {
                            item1 = item[n].split(":");
                            // An entry without ":" throws on item1[1]; the exception is swallowed,
                            // the key is kept, the text slot stays null, and the loop goes on. If
                            // several keys match, the last match wins.
                            try {
                                    mchaves[n] = item1[0];
                                    mlista[n] = item1[1];
                                    if (item1[0].toLowerCase().equals(selected.toLowerCase())) {
                                        mselkey = mchaves[n];
                                        mseltext = mlista[n];
                                        selIndex = n;
                                    }
                            }catch(Exception ex) { };
                        }
              		    if(mselkey == null)
              		    {
              		    	mselkey = mchaves[0];
              		    	mseltext = mlista[0];
              		    }
              		  // If no key matched, mselkey still holds the "" literal assigned at the
              		  // start, so the first entry is reported as the selection even though
              		  // selIndex -1 shows no radio button checked.
              		  if(mselkey == "")
                        {
            		    	mselkey = mchaves[0];
            		    	mseltext = mlista[0];              		    	
                        }
                        // Tapping an entry only updates the fields; the dialog stays open until a
                        // button is pressed.
                        alert.setSingleChoiceItems(mlista, selIndex, new DialogInterface.OnClickListener() {
     	     			     public void onClick(DialogInterface dialog, int item) {
                             if(item>=0) {
                                   mselkey = mchaves[item];
                                   mseltext = mlista[item];
                             }
                             }
                        });
                    }

                    if(!"".equals(lookupmulti))
                    {
                          // Makes both buttons report the checked keys through
                          // buildListaSelectedItems.
                          monmultisel = true;
                          String[] item = lookupmulti.split(";");
                          String[] item1;
                          int n = 0;
                          mchaves = new String[item.length];
                          mlista = new String[item.length];
                          mchecked = new boolean[item.length];
                          // achecked is handed to the builder as the initial check state, and
                          // mchecked is the array the click callback keeps updating.
                          boolean[] achecked = new boolean[item.length];
                          for (n = 0; n < item.length; n++) {
                              item1 = item[n].split(":");
                              try {
                                  mchaves[n] = item1[0];
                                  mlista[n] = item1[1];
                              }
                              catch (Exception ex) { };

                              // Example: selected "A; b" pre-checks keys A and B, because entries
                              // are trimmed and compared ignoring case.
                              if (isKeySelected(selected, mchaves[n])) {
                                  achecked[n] = true;
                                  mchecked[n] = true;
                              } else {
                                  achecked[n] = false;
                                  mchecked[n] = false;
                              }
                          }
                          alert.setMultiChoiceItems(mlista, achecked, new DialogInterface.OnMultiChoiceClickListener() {
                              public void onClick(DialogInterface dialog, int which, boolean isChecked) {

                                  // which indexes mlista and therefore also mchaves.
                                  mchecked[which] = isChecked;
                              }
                          });
                    }
                     AlertDialog dialog = alert.create();
                    dialog.show();
                  return dialog;
            }
        /**
         * Splits selected on ";", trims each part and compares it with key, ignoring case; an
         * empty selected matches only an empty key.
         */
        private boolean isKeySelected(String selected, String key)
        {
            for (String s : selected.split(";")) {
                if (s.trim().equalsIgnoreCase(key)) return true;
            }
            return false;
        }
        /**
         * Example: keys {A,B,C} with mchecked {true,false,true} build "A;C;" and then drop the
         * trailing ";" to return "A;C"; with nothing checked the result is "".
         */
        private String buildListaSelectedItems()
        {
             if(monmultisel==false) return "";
            String lstselecionados = "";
            for(int n=0;n<mchecked.length;n++)
             {
                  if(mchecked[n]==true) lstselecionados = lstselecionados.concat(mchaves[n]).concat(";");
             }
            if(lstselecionados.endsWith(";")==true) return lstselecionados.substring(0,lstselecionados.length()-1);
            else
            return lstselecionados;
        }
}
