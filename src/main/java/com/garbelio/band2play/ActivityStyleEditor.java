/*
 * Provides an Android screen for editing a style as a five-level tree: instruments, each
 * instrument's substyles, each substyle's barstyles, each barstyle's conditions and each
 * condition's tones, with one ViewFlipper page per level. Tapping a row builds the next page's
 * adapter from the tapped object and slides forward, while Back slides one page back or closes the
 * screen from the first page. Context menus and the action-bar add item open edit dialogs that
 * change the model objects in place, then refresh or extend the adapters, which sit on the style's
 * own lists. Nothing can be edited until a style is created or opened; that needs the
 * write-storage permission, saves any previous style, resets the pages to the instruments list and
 * enables the style menu items. An ad loads only once the internet and network-state permissions
 * are held, and refusing internet closes the screen after a message.
 */
package com.garbelio.band2play;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Holds the open style plus one adapter per level. A level's adapter is rebuilt whenever a row is
 * tapped on the level above, so the deeper adapters always refer to the parent object picked last,
 * and the add and edit actions on a page work on that adapter's list.
 */
public class ActivityStyleEditor extends AppCompatActivity{

    /**
     * Records which file action was waiting for the write-storage permission, so the permission
     * callback can continue it once the user grants access.
     */
    enum UserAction{OPEN_STYLE,NEW_STYLE}

    /**
     * Options menu captured in onCreateOptionsMenu; the paging methods retitle its add item
     * through it, and the new and open flows enable items through it once a style is loaded.
     */
    Menu menu;
    /**
     * Page views are inflated once in loadViews and kept for the life of the activity.
     * resetViewFlipper adds them in this order, which gives the page indices 0 to 4 that nextPage,
     * previousPage and handleAddObject switch on.
     */
    View viewInstruments, viewSubstyles, viewBarstyles, viewConditions, viewNotes;
    ViewFlipper viewFlipper;
    /**
     * Holds a single InformationView for the current page; every caller clears it before adding,
     * so only one hint is shown at a time.
     */
    FrameLayout layMessage;
    ListView lstInstruments, lstSubstyles, lstBarstyles, lstConditions, lstNotes;
    /**
     * The five adapters start out null and are created by the update methods. Instruments get
     * theirs when a style is loaded; the others get theirs when a row on the page before is
     * tapped.
     */
    InstrumentsListAdapter instrumentsListAdapter;
    SubstylesListAdapter substylesListAdapter;
    BarstylesListAdapter barstylesListAdapter;
    ConditionsListAdapter conditionsListAdapter;
    NotesListAdapter notesListAdapter;
    /**
     * Drawing of the current condition's tones; it shares the tone list with notesListAdapter and
     * takes the bar time of the checked barstyle.
     */
    NotesView notesView;
    AdView adView;
    /**
     * Set by checkWritePermissions before asking, and read in onRequestPermissionsResult to decide
     * between the new-style and open-style dialogs.
     */
    UserAction currentUserAction;
    /**
     * The two request codes differ so onRequestPermissionsResult can tell which permission request
     * is being answered.
     */
    public final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID = 623;
    public final int REQUEST_PERMISSION_INTERNET_ID = 624;
    /**
     * The style being edited, null until one is created or opened. Save, add and settings actions
     * check for null before using it.
     */
    Style style;

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The order here matters: the pages must be inflated before handlers are attached to their
     * lists, and viewFlipper and layMessage must be found before resetViewFlipper adds the pages
     * and clears the hint area. Settings.init runs first because later code such as the publish
     * check reads Settings.remoteStylesDir.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style_editor);
        setTitle(R.string.styleEditor);
        Settings.init(this);

        loadViews();
        loadViewsHandlers();

        viewFlipper = findViewById(R.id.viewFlipperStyleEditor);
        layMessage = findViewById(R.id.layStyleEditorMessage);
        resetViewFlipper();

        // Starting with no pending action means a permission result that arrives before any file
        // action opens no dialog.
        currentUserAction = null;
        adView = findViewById(R.id.adViewStyleEditor);
        // When either permission is missing, checkInternetPermission sends a request and returns
        // false; the ad is then loaded from onRequestPermissionsResult if the user grants it.
        if (checkInternetPermission())
            showAd();
    }

    /**
     * Loads a default ad request into the banner; called from onCreate when the permissions are
     * already held, or from the permission callback after they are granted.
     */
    private void showAd(){
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Stores the action before checking, so if a request has to be sent the callback still knows
     * what to resume. A true result means the caller opens its dialog itself; false means the
     * request is pending and the dialog opens later from onRequestPermissionsResult, and only if
     * the permission is granted.
     */
    private boolean checkWritePermissions(UserAction action){

        currentUserAction = action;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID);

            return false;

        }else {
            return true;
        }
    }

    /**
     * Both INTERNET and ACCESS_NETWORK_STATE must be granted; if either is missing, both are
     * requested together under REQUEST_PERMISSION_INTERNET_ID and the method reports false.
     */
    private boolean checkInternetPermission(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE},
                    REQUEST_PERMISSION_INTERNET_ID);

            return false;
        }
        return true;
    }

    /**
     * Receives the answers to the two requests above. An empty grantResults array, as on a
     * cancelled request, counts as a refusal in both branches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only WRITE_EXTERNAL_STORAGE is requested under this code, so its result is the
            // single entry at index 0.
            case REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_ID: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    //WRITE_EXTERNAL_STORAGE permission granted
                    if (currentUserAction != null){
                        // Resumes the file action stored by checkWritePermissions; with no stored
                        // action nothing opens.
                        switch (currentUserAction){
                            case NEW_STYLE:
                                showNewStyleDialog();
                                break;
                            case OPEN_STYLE:
                                showOpenStyleDialog();
                                break;
                        }
                    }

                } else {

                    //no permission to write external storage
                    MessageDialog messageDialog = new MessageDialog(this, R.string.app_name, R.string.noWritePermission, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                    // A refused write permission only shows an error; the screen stays open and
                    // the file action is dropped.
                    messageDialog.show();
                }
                return;
            }

            case REQUEST_PERMISSION_INTERNET_ID: {
                // The result at index 0 belongs to INTERNET, the first permission in the request,
                // and it alone decides whether the ad loads.
                if (grantResults.length > 0
                        && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    //INTERNET permission granted
                    showAd();

                } else {
                    //no internet permission...
                    MessageDialog messageDialog = new MessageDialog(this, R.string.app_name, R.string.noInternetPermission, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
                    messageDialog.show();
                    // Whichever way the refusal message ends (dismissed, canceled or any button),
                    // the activity is finished, so the editor cannot be used without the internet
                    // permission.
                    messageDialog.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {
                            finish();
                        }

                        @Override
                        public void canceled() {
                            finish();
                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            finish();
                        }
                    });
                }
                return;
            }
        }
    }

    /**
     * Removes every page and re-adds them in fixed order, which puts the flipper back on the
     * instruments page, and clears the hint area. Used on start-up and whenever another style is
     * loaded, so no page from the previous style stays in view.
     */
    private void resetViewFlipper()
    {
        layMessage.removeAllViews();
        viewFlipper.removeAllViews();
        viewFlipper.addView(viewInstruments);
        viewFlipper.addView(viewSubstyles);
        viewFlipper.addView(viewBarstyles);
        viewFlipper.addView(viewConditions);
        viewFlipper.addView(viewNotes);
    }

    /**
     * The pages are inflated with no parent because they are attached to the flipper later, in
     * resetViewFlipper. For the same reason each list is looked up inside its own page view rather
     * than through the activity, which cannot find views that are not attached yet.
     */
    private void loadViews(){

        LayoutInflater inflater = LayoutInflater.from(this);

        viewInstruments = inflater.inflate(R.layout.style_editor_page_instruments, null);
        lstInstruments = viewInstruments.findViewById(R.id.lstStyleEditorInstruments);

        viewSubstyles = inflater.inflate(R.layout.style_editor_page_substyles, null);
        lstSubstyles = viewSubstyles.findViewById(R.id.lstStyleEditorSubstyles);

        viewBarstyles = inflater.inflate(R.layout.style_editor_page_barstyles, null);
        lstBarstyles = viewBarstyles.findViewById(R.id.lstStyleEditorBarstyles);

        viewConditions = inflater.inflate(R.layout.style_editor_page_conditions, null);
        lstConditions = viewConditions.findViewById(R.id.lstStyleEditorConditions);

        viewNotes = inflater.inflate(R.layout.style_editor_page_notes, null);
        lstNotes = viewNotes.findViewById(R.id.lstStyleEditorNotes);
        // The notes page carries both the tone list and the NotesView that draws the same tones.
        notesView = viewNotes.findViewById(R.id.notesViewStyleEditorPageNotes);
    }

    /**
     * Builds the drill-down chain: a tap on page n builds the adapter for page n+1 from the tapped
     * object and then slides forward, so the next page shows that object's children. Every list is
     * also registered for a context menu, which onCreateContextMenu tells apart by view id.
     */
    private void loadViewsHandlers(){

        lstInstruments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are taken from the adapter by position; the adapter sits on
                // style.instrumentNotes, so the tapped instrument is the model object itself.
                updateSubstylesList(instrumentsListAdapter.getItem(position));
                nextPage();
            }
        });
        registerForContextMenu(lstInstruments);

        lstSubstyles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateBarstylesList(substylesListAdapter.getItem(position));
                nextPage();
            }
        });
        registerForContextMenu(lstSubstyles);

        lstBarstyles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateConditionsList(barstylesListAdapter.getItem(position));
                nextPage();
            }
        });
        registerForContextMenu(lstBarstyles);

        lstConditions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                updateNotesList(conditionsListAdapter.getItem(position));
                nextPage();
            }
        });
        registerForContextMenu(lstConditions);

        lstNotes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap on a tone edits it directly rather than moving on, as the notes page is
                // the last level. The dialog gets the bar time of the barstyle checked on page 2,
                // and the drawing's height is recomputed after the dialog closes, whether it was
                // canceled or not.
                EditNotesDialog d = new EditNotesDialog(ActivityStyleEditor.this, notesListAdapter.getItem(position), barstylesListAdapter.getItem(lstBarstyles.getCheckedItemPosition()).barTime);
                d.setOnDialogListener(new EditNotesDialog.OnDialogListener() {
                    @Override
                    public void dialogClosed(boolean canceled) {
                        //update graphics
                        notesView.updateViewHeight();
                    }
                });
                d.show();
            }
        });
        registerForContextMenu(lstNotes);

    }

    /**
     * The group id says which list the menu belongs to (0 notes, 1 conditions, 2 barstyles, 3
     * substyles, 4 instruments) and the item id says which action; onContextItemSelected decodes
     * the same pairs, so both methods must change together.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The cast holds because menus are registered only for ListViews, which pass
        // AdapterContextMenuInfo carrying the long-pressed row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        if (v.getId() == R.id.lstStyleEditorNotes) {
            menu.add(0, 0, 0, R.string.editTone);  //group 0, id 0 -> edit tone
            menu.add(0, 1, 0, R.string.deleteNote);  //group 0, id 1 -> delete tone
            // Move up is offered only below the first row and move down only above the last. With
            // three tones, row 0 gets only down, row 2 only up, row 1 both, and a single tone gets
            // neither, which keeps the insert index in onContextItemSelected inside the list.
            if (info.position > 0)
                menu.add(0, 2, 0, R.string.moveNoteUp);  //group 0, id 2 -> move tone up
            if (info.position < (notesListAdapter.tones.size()-1))
                menu.add(0, 3, 0, R.string.moveNoteDown);  //group 0, id 3 -> move tone down
            menu.add(0, 4, 0, R.string.addTone);  //group 0, id 4 -> add tone

        }else if (v.getId() == R.id.lstStyleEditorConditions) {
            menu.add(1, 0, 0, R.string.editCondition);  //group 1, id 0 -> edit condition
            menu.add(1, 1, 0, R.string.deleteCondition);  //group 1, id 1 -> delete condition
            menu.add(1, 2, 0, R.string.addCondition);  //group 1, id 2 -> add condition

        }else if (v.getId() == R.id.lstStyleEditorBarstyles) {
            menu.add(2, 0, 0, R.string.editBarstyle);  //group 2, id 0 -> edit barstyle
            menu.add(2, 1, 0, R.string.deleteBarstyle);  //group 2, id 1 -> delete barstyle
            menu.add(2, 2, 0, R.string.addBarstyle);  //group 2, id 2 -> add barstyle

        }else if (v.getId() == R.id.lstStyleEditorSubstyles) {
            menu.add(3, 0, 0, R.string.editSubstyle);  //group 3, id 0 -> edit substyle
            menu.add(3, 1, 0, R.string.deleteSubstyle);  //group 3, id 1 -> delete substyle
            menu.add(3, 2, 0, R.string.addSubstyle); //group 3, id 2 -> add substyle

        }else if (v.getId() == R.id.lstStyleEditorInstruments) {
            menu.add(4, 0, 0, R.string.editInstrument);  //group 4, id 0 -> edit instrument
            menu.add(4, 1, 0, R.string.deleteInstrument);  //group 4, id 1 -> delete instrument
            menu.add(4, 2, 0, R.string.addInstrument); //group 4, id 2 -> add instrument
        }
    }

    /**
     * Dispatches on group id and then item id, using the position stored in info. Edits change the
     * chosen object in place; deletes first ask a yes/cancel question; adds build a default object
     * and append it only if its dialog ends with a completed edit. The method returns true for
     * every item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Final because the dialog callbacks below read info.position later, after the menu has
        // closed, so they refer to the row that was long-pressed.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Style.InstrumentNotes.Substyle.BarStyle.Tone tone;
        EditNotesDialog d;
        MessageDialog md;

        if (item.getGroupId() == 0) {
            //tone
            switch (item.getItemId()) {
                case 0: //edit tone
                    // Same edit path as a tap on a tone row: the tone is edited in place and only
                    // the drawing's height is refreshed afterwards.
                    tone = notesListAdapter.getItem(info.position);
                    d = new EditNotesDialog(ActivityStyleEditor.this, tone, barstylesListAdapter.getItem(lstBarstyles.getCheckedItemPosition()).barTime);
                    d.setOnDialogListener(new EditNotesDialog.OnDialogListener() {
                        @Override
                        public void dialogClosed(boolean canceled) {
                            //update graphics
                            notesView.updateViewHeight();
                        }
                    });
                    d.show();
                    break;

                case 1: //delete tone
                    // Removal happens only on the YES button; dismissing or canceling the question
                    // leaves the tone in place. ArrayAdapter.remove deletes from the list the
                    // adapter was built on, which is the condition's tone list.
                    md = new MessageDialog(this, R.string.deleteNote, R.string.sureDeleteTone, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
                    md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {

                        }

                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            if (button == MessageDialog.MessageDialogButton.YES){
                                notesListAdapter.remove(notesListAdapter.getItem(info.position));
                            }
                        }
                    });
                    md.show();
                    break;

                // Moves the tone one slot up within the condition's own list. Example with [A, B,
                // C] at position 2: C is taken out, leaving [A, B], and inserted at 1, giving [A,
                // C, B]; notifyDataSetChanged then redraws the rows.
                case 2: //move tone up
                    ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> notes = notesListAdapter.tones;
                    tone = notes.get(info.position);
                    notes.remove(info.position);
                    notes.add((info.position-1), tone);
                    notesListAdapter.notifyDataSetChanged();
                    break;

                // Moves the tone one slot down. Example with [A, B, C] at position 0: A is taken
                // out, leaving [B, C], and inserted at 1, giving [B, A, C]. The menu offers this
                // only when the row is not the last one.
                case 3: //move tone down
                    notes = notesListAdapter.tones;
                    tone = notes.get(info.position);
                    notes.remove(info.position);
                    notes.add((info.position+1), tone);
                    notesListAdapter.notifyDataSetChanged();
                    break;

                case 4: //add tone
                    // A new tone starts from fixed defaults and exists only inside the dialog
                    // until the user completes it, so a canceled add leaves the condition's list
                    // unchanged.
                    final Style.InstrumentNotes.Substyle.BarStyle.Tone newTone = new Style.InstrumentNotes.Substyle.BarStyle.Tone(4,1,4,1);
                    // The instrument is read from the row checked on page 0. For a drums
                    // instrument the tone gets a one-entry drumSounds array, which also makes the
                    // notes row show the drums label instead of the note type.
                    if (instrumentsListAdapter.getItem(lstInstruments.getCheckedItemPosition()).instrument.drums)
                        newTone.drumSounds = new int[] {35};
                    newTone.rangeFrom = 55;
                    newTone.rangeTo = 70;
                    d = new EditNotesDialog(ActivityStyleEditor.this, newTone, barstylesListAdapter.getItem(lstBarstyles.getCheckedItemPosition()).barTime);
                    d.setOnDialogListener(new EditNotesDialog.OnDialogListener() {
                        @Override
                        public void dialogClosed(boolean canceled) {
                            // Only a completed edit appends the tone. The drawing is then pointed
                            // at the adapter's tone list and its height recomputed so the new tone
                            // appears.
                            if (!canceled){
                                //new tone object has been edited
                                notesListAdapter.add(newTone);
                                notesListAdapter.notifyDataSetChanged();
                                //update graphics
                                notesView.tones = notesListAdapter.tones;
                                notesView.updateViewHeight();
                            }
                        }
                    });
                    d.show();
                    break;
            }

        }else if (item.getGroupId() == 1) {
            //condition
            switch (item.getItemId()) {
                case 0: //edit condition
                    final Style.InstrumentNotes.Substyle.BarStyle.Condition condition = conditionsListAdapter.getItem(info.position);
                    // The dialog gets the existing condition and changes it directly, so the list
                    // is refreshed on every close, canceled or not.
                    EditConditionsDialog cd = new EditConditionsDialog(this, condition);
                    cd.setOnEditConditionsDialog(new EditConditionsDialog.OnEditConditionsDialog() {
                        @Override
                        public void closed(boolean canceled) {
                            conditionsListAdapter.notifyDataSetChanged();
                        }
                    });
                    cd.show();
                    break;

                case 1: //delete condition
                    md = new MessageDialog(this, R.string.deleteCondition, R.string.sureDeleteCondition, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
                    md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {

                        }

                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            if (button == MessageDialog.MessageDialogButton.YES){
                                // Removes the condition from the barstyle's own conditions list,
                                // together with any tones it holds.
                                conditionsListAdapter.remove(conditionsListAdapter.getItem(info.position));
                                conditionsListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    md.show();
                    break;

                case 2: //add condition
                    // A new condition starts as a NORMAL condition on the current chord type with
                    // no comparator and empty right side. A null comparator makes the conditions
                    // row show the default-condition labels until the dialog sets one.
                    final Style.InstrumentNotes.Substyle.BarStyle.Condition newCondition = new Style.InstrumentNotes.Substyle.BarStyle.Condition();
                    newCondition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
                    newCondition.comparator = null;
                    newCondition.rightSideValue = "";
                    newCondition.conditionType = Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL;
                    cd = new EditConditionsDialog(this, newCondition);
                    cd.setOnEditConditionsDialog(new EditConditionsDialog.OnEditConditionsDialog() {
                        @Override
                        public void closed(boolean canceled) {
                            // This dialog reports canceled, so the condition is appended only when
                            // that flag is false.
                            if (!canceled){
                                //A new condition object has been edited
                                conditionsListAdapter.add(newCondition);
                                conditionsListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    cd.show();
                    break;

            }

        }else if (item.getGroupId() == 2) {
            //barstyle
            switch (item.getItemId()) {
                case 0: //edit barstyle
                    // The barstyle is edited in place; the list is refreshed whatever the finished
                    // flag says, so its ID, bar time, probability and condition count are redrawn.
                    final Style.InstrumentNotes.Substyle.BarStyle barstyle = barstylesListAdapter.getItem(info.position);
                    EditBarstyleDialog bd = new EditBarstyleDialog(this, barstyle);
                    bd.setOnBarStyleEdited(new EditBarstyleDialog.OnBarStyleEdited() {
                        @Override
                        public void closed(boolean finished) {
                            barstylesListAdapter.notifyDataSetChanged();
                        }
                    });
                    bd.show();
                    break;

                case 1: //delete barstyle
                    md = new MessageDialog(this, R.string.deleteBarstyle, R.string.sureRemoveBarstyle, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
                    md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {

                        }

                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            if (button == MessageDialog.MessageDialogButton.YES){
                                // Deleting a barstyle removes it from the substyle's list, and its
                                // conditions and tones go with it.
                                barstylesListAdapter.remove(barstylesListAdapter.getItem(info.position));
                                barstylesListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    md.show();
                    break;

                case 2: //add barstyle
                    // A new barstyle starts with an empty ID and a 4/4 bar time. Unlike the
                    // condition and tone dialogs, this dialog reports finished, true when the edit
                    // is completed, so the barstyle is appended only on true.
                    final Style.InstrumentNotes.Substyle.BarStyle newBarstyle = new Style.InstrumentNotes.Substyle.BarStyle("", 100, 1, new Bar.BarTime("4/4"));
                    EditBarstyleDialog eb = new EditBarstyleDialog(this, newBarstyle);
                    eb.setOnBarStyleEdited(new EditBarstyleDialog.OnBarStyleEdited() {
                        @Override
                        public void closed(boolean finished) {
                            if (finished){
                                barstylesListAdapter.add(newBarstyle);
                                barstylesListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    eb.show();
                    break;
            }


        }else if (item.getGroupId() == 3) {
            //substyle
            switch (item.getItemId()) {
                case 0: //edit substyle
                    Style.InstrumentNotes.Substyle substyle = substylesListAdapter.getItem(info.position);
                    // The substyle dialog also receives the whole style. The list is refreshed
                    // only when the edit is finished, so a canceled edit keeps the old rows on
                    // screen.
                    EditSubstyleDialog es = new EditSubstyleDialog(this, substyle, ActivityStyleEditor.this.style);
                    es.setOnEditSubstyle(new EditSubstyleDialog.OnEditSubstyle() {
                        @Override
                        public void closed(boolean finished) {
                            if (finished)
                                substylesListAdapter.notifyDataSetChanged();
                        }
                    });
                    es.show();
                    break;

                case 1: //delete substyle
                    md = new MessageDialog(this, R.string.deleteSubstyle, R.string.sureDeleteSubstyle , MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
                    md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {

                        }

                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            if (button == MessageDialog.MessageDialogButton.YES){
                                substylesListAdapter.remove(substylesListAdapter.getItem(info.position));
                                substylesListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    md.show();
                    break;

                case 2: //add substyle
                    // A new substyle starts with an empty name and is appended at the end of the
                    // list; the name sort runs only when the substyles page is rebuilt from an
                    // instrument tap.
                    final Style.InstrumentNotes.Substyle newSubstyle = new Style.InstrumentNotes.Substyle("");
                    EditSubstyleDialog es2 = new EditSubstyleDialog(this, newSubstyle, ActivityStyleEditor.this.style);
                    es2.setOnEditSubstyle(new EditSubstyleDialog.OnEditSubstyle() {
                        @Override
                        public void closed(boolean finished) {
                            if (finished){
                                substylesListAdapter.add(newSubstyle);
                                substylesListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    es2.show();
                    break;
            }

        }else if (item.getGroupId() == 4) {
            //instrument
            switch (item.getItemId()) {
                case 0: //edit instrument
                    // The instrument is edited in place. Rows keep their order after a rename,
                    // since sorting by name happens only in updateInstrumentsList.
                    Style.InstrumentNotes instrument = instrumentsListAdapter.getItem(info.position);
                    EditInstrumentDialog ed = new EditInstrumentDialog(this, instrument);
                    ed.setOnEditInstrument(new EditInstrumentDialog.OnEditInstrument() {
                        @Override
                        public void closed(boolean finished) {
                            if (finished){
                                instrumentsListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    ed.show();
                    break;

                case 1: //delete instrument
                    md = new MessageDialog(this, R.string.deleteInstrument, R.string.sureDeleteInstrument, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
                    md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
                        @Override
                        public void dismissed() {

                        }

                        @Override
                        public void canceled() {

                        }

                        @Override
                        public void buttonClicked(MessageDialog.MessageDialogButton button) {
                            if (button == MessageDialog.MessageDialogButton.YES){
                                instrumentsListAdapter.remove(instrumentsListAdapter.getItem(info.position));
                                instrumentsListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    md.show();
                    break;

                case 2: //add instrument
                    // A new instrument starts as a non-drums instrument with volume 100 and midiID
                    // 0, and is appended to style.instrumentNotes only when the dialog finishes.
                    final Style.InstrumentNotes newInstrument = new Style.InstrumentNotes(new Style.Instrument());
                    newInstrument.instrument.drums = false;
                    newInstrument.instrument.volume = 100;
                    newInstrument.instrument.midiID = 0;
                    EditInstrumentDialog d2 = new EditInstrumentDialog(this, newInstrument);
                    d2.setOnEditInstrument(new EditInstrumentDialog.OnEditInstrument() {
                        @Override
                        public void closed(boolean finished) {
                            if (finished){
                                instrumentsListAdapter.add(newInstrument);
                                instrumentsListAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    d2.show();
                    break;
            }
        }

        // Returning true marks every item of these menus as handled here.
        return true;
    }

    /**
     * Sorts style.instrumentNotes in place by instrument name, so the order stored in the style
     * changes too. String.compareTo is case-sensitive, so all upper-case letters sort before
     * lower-case ones, and a null name would throw. The instruments hint is shown because the
     * flipper is on page 0 at this point.
     */
    private void updateInstrumentsList() {

        //sort instruments
        Collections.sort(style.instrumentNotes, new Comparator<Style.InstrumentNotes>() {
            @Override
            public int compare(Style.InstrumentNotes i1, Style.InstrumentNotes i2) {
                return i1.instrument.name.compareTo(i2.instrument.name);
            }
        });

        instrumentsListAdapter = new InstrumentsListAdapter(this, style.instrumentNotes);
        lstInstruments.setAdapter(instrumentsListAdapter);

        layMessage.removeAllViews();
        layMessage.addView(new InformationView(this, InformationView.InformationType.INSTRUMENTS).mView);

    }

    /**
     * Sorts the chosen instrument's substyles in place by name before showing them, with the same
     * case-sensitive ordering as the instruments.
     */
    private void updateSubstylesList(Style.InstrumentNotes instrument) {

        //sort substyles
        Collections.sort(instrument.substyles, new Comparator<Style.InstrumentNotes.Substyle>() {
            @Override
            public int compare(Style.InstrumentNotes.Substyle s1, Style.InstrumentNotes.Substyle s2) {
                return s1.name.compareTo(s2.name);
            }
        });

        substylesListAdapter = new SubstylesListAdapter(this, instrument.substyles);
        lstSubstyles.setAdapter(substylesListAdapter);
    }

    /**
     * Sorts the substyle's barstyles in place by bar duration, longest first: comparing f2 to f1
     * reverses the natural order, so a barstyle whose duration is 2 comes before one whose
     * duration is 1. The floats are boxed so Float.compareTo can be used; equal durations keep
     * their relative order because Collections.sort is stable.
     */
    private void updateBarstylesList(Style.InstrumentNotes.Substyle substyle) {

        //sort barstyles
        Collections.sort(substyle.barStyles, new Comparator<Style.InstrumentNotes.Substyle.BarStyle>() {
            @Override
            public int compare(Style.InstrumentNotes.Substyle.BarStyle b1, Style.InstrumentNotes.Substyle.BarStyle b2) {
                Float f1 = b1.barTime.getDuration();
                Float f2 = b2.barTime.getDuration();
                return f2.compareTo(f1);
            }
        });

        barstylesListAdapter = new BarstylesListAdapter(this, substyle.barStyles);
        lstBarstyles.setAdapter(barstylesListAdapter);
    }

    /**
     * Conditions are shown in stored order without sorting, so the order set in the style is what
     * the editor shows.
     */
    private void updateConditionsList(Style.InstrumentNotes.Substyle.BarStyle barstyle) {
        conditionsListAdapter = new ConditionsListAdapter(this, barstyle.conditions);
        lstConditions.setAdapter(conditionsListAdapter);
    }

    /**
     * The adapter and the drawing are given the same tone list object, so a move or delete made
     * through the adapter also changes what the view draws once it is redrawn.
     */
    private void updateNotesList(Style.InstrumentNotes.Substyle.BarStyle.Condition condition) {
        notesListAdapter = new NotesListAdapter(this, condition.tones);
        lstNotes.setAdapter(notesListAdapter);

        //update bitmap
        notesView.tones = condition.tones;
        // The bar time comes from the row checked on the barstyles page, which is the barstyle
        // whose conditions the user went through to reach this page.
        notesView.barTime = barstylesListAdapter.getItem(lstBarstyles.getCheckedItemPosition()).barTime;
        notesView.updateViewHeight();
    }

    /**
     * The animations are set before showNext so they apply to this step. The switch then matches
     * the add item's title and the hint to the new page index, so the add item and handleAddObject
     * always refer to the same level.
     */
    private void nextPage(){
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
        viewFlipper.showNext();

        switch (viewFlipper.getDisplayedChild()){
            case 0://instruments page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addInstrument);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.INSTRUMENTS).mView);
                break;
            case 1://substyles page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addSubstyle);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.SUBSTYLES).mView);
                break;
            case 2://barstyles page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addBarstyle);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.BARSTYLES).mView);
                break;
            case 3://conditions page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addCondition);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.CONDITIONS).mView);
                break;
            case 4://notes page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addTone);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.TONES).mView);
                break;
        }
    }

    /**
     * Goes back one page only when not on the first one, but refreshes the add item's title and
     * the hint in every case, so calling it on page 0 just re-applies the instruments labels.
     */
    private void previousPage(){
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
        if (viewFlipper.getDisplayedChild() > 0)
            viewFlipper.showPrevious();

        switch (viewFlipper.getDisplayedChild()){
            case 0://instruments page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addInstrument);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.INSTRUMENTS).mView);
                break;
            case 1://substyles page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addSubstyle);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.SUBSTYLES).mView);
                break;
            case 2://barstyles page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addBarstyle);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.BARSTYLES).mView);
                break;
            case 3://conditions page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addCondition);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.CONDITIONS).mView);
                break;
            case 4://notes page
                menu.findItem(R.id.menu_style_add).setTitle(R.string.addTone);
                layMessage.removeAllViews();
                layMessage.addView(new InformationView(this, InformationView.InformationType.TONES).mView);
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // On a deeper page Back steps up one level; on the instruments page it closes the
        // activity.
        if (viewFlipper.getDisplayedChild() > 0)
            previousPage();
        else
            finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_style_editor, menu);
        // Kept so later code can enable and retitle items after a style is loaded or the page
        // changes.
        this.menu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch(id) {

            // The current style is saved before the new-style flow starts. A failure here is only
            // logged; newStyle saves again and, if that fails, shows an error and keeps the old
            // style.
            case R.id.menu_file_new_style:
                if (this.style != null) {
                    try {
                        this.style.save();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // With the permission already granted the dialog opens now; otherwise it opens
                // from onRequestPermissionsResult after the user grants access.
                if (checkWritePermissions(UserAction.NEW_STYLE))
                    showNewStyleDialog();

                return true;

            case R.id.menu_file_open_style:
                // Same save-first step as for a new style; fileSelected saves once more, and a
                // failure there shows the open-error message instead.
                if (this.style != null) {
                    try {
                        this.style.save();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (checkWritePermissions(UserAction.OPEN_STYLE))
                    showOpenStyleDialog();

                return true;

            case R.id.menu_file_save_style:
                // With no style loaded this item does nothing; a failed save is logged and also
                // reported to the user.
                if (this.style != null)

                    try {
                        this.style.save();
                    } catch (IOException e) {
                        e.printStackTrace();
                        new MessageDialog(this, R.string.menu_title_save_style, R.string.errorSavingStyle, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                    }

                return true;

            case R.id.menu_open_project_editor:
                openProjectEditor();
                return true;

            // Adds to whichever level the flipper is showing; see handleAddObject.
            case R.id.menu_style_add:
                handleAddObject();
                return true;

            case R.id.menu_style_editor_publish:
                showPublishDialog();
                return true;

            case R.id.menu_style_settings:
                showStyleSettingsDialog();
                return true;

            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Compares lower-cased absolute paths: a style whose file path contains the remote styles
     * directory path is refused with a message. Lower-casing makes a difference only in letter
     * case count as a match as well.
     */
    private void showPublishDialog() {

        // Stocks styles will not be published!
        if (style.pathToLocalFile.getAbsolutePath().toLowerCase().contains(Settings.remoteStylesDir.getAbsolutePath().toLowerCase())) {
            MessageDialog md = new MessageDialog(this, R.string.publishStyle, R.string.noStockStylePublish, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK);
            md.show();
            return;
        }

        new PublishDialog(this, style);
    }

    /**
     * Does nothing until a style is loaded.
     */
    private void showStyleSettingsDialog() {
        if (style == null)
            return;

        StyleSettingsDialog d = new StyleSettingsDialog(ActivityStyleEditor.this, style);
        d.show();
    }

    /**
     * Does the same adds as the context menus, picked by the displayed page instead of by group
     * id. Reaching page n above 0 needs a tap on page n-1, which built that page's adapter, and
     * page 0's adapter exists once a style is loaded, so the adapter used below has been created.
     */
    private void handleAddObject() {
        if (style == null)
            return;

        switch (viewFlipper.getDisplayedChild()) {

            // Same defaults as the instrument add in the context menu: not drums, volume 100,
            // midiID 0, appended only when the dialog finishes.
            case 0: //add instrument
                final Style.InstrumentNotes newInstrument = new Style.InstrumentNotes(new Style.Instrument());
                newInstrument.instrument.drums = false;
                newInstrument.instrument.volume = 100;
                newInstrument.instrument.midiID = 0;
                EditInstrumentDialog d = new EditInstrumentDialog(this, newInstrument);
                d.setOnEditInstrument(new EditInstrumentDialog.OnEditInstrument() {
                    @Override
                    public void closed(boolean finished) {
                        if (finished){
                            instrumentsListAdapter.add(newInstrument);
                            instrumentsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                d.show();
                break;

            // New substyle with an empty name, appended to the instrument tapped last when the
            // dialog finishes.
            case 1: //add substyle
                final Style.InstrumentNotes.Substyle newSubstyle = new Style.InstrumentNotes.Substyle("");
                EditSubstyleDialog es2 = new EditSubstyleDialog(this, newSubstyle, ActivityStyleEditor.this.style);
                es2.setOnEditSubstyle(new EditSubstyleDialog.OnEditSubstyle() {
                    @Override
                    public void closed(boolean finished) {
                        if (finished){
                            substylesListAdapter.add(newSubstyle);
                            substylesListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                es2.show();
                break;

            // New barstyle with an empty ID and a 4/4 bar time, appended to the substyle tapped
            // last only when finished is true.
            case 2: //add barstyle
                final Style.InstrumentNotes.Substyle.BarStyle newBarstyle = new Style.InstrumentNotes.Substyle.BarStyle("", 100, 1, new Bar.BarTime("4/4"));
                EditBarstyleDialog eb = new EditBarstyleDialog(this, newBarstyle);
                eb.setOnBarStyleEdited(new EditBarstyleDialog.OnBarStyleEdited() {
                    @Override
                    public void closed(boolean finished) {
                        if (finished){
                            barstylesListAdapter.add(newBarstyle);
                            barstylesListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                eb.show();
                break;

            // New NORMAL condition on the current chord type with a null comparator and empty
            // right side; it is appended only when the dialog reports not canceled.
            case 3: //add condition
                final Style.InstrumentNotes.Substyle.BarStyle.Condition newCondition = new Style.InstrumentNotes.Substyle.BarStyle.Condition();
                newCondition.leftSideValue = Style.InstrumentNotes.Substyle.BarStyle.Condition.LeftSideValue.CURRENT_CHORD_TYPE;
                newCondition.comparator = null;
                newCondition.rightSideValue = "";
                newCondition.conditionType = Style.InstrumentNotes.Substyle.BarStyle.Condition.ConditionType.NORMAL;
                EditConditionsDialog cd = new EditConditionsDialog(this, newCondition);
                cd.setOnEditConditionsDialog(new EditConditionsDialog.OnEditConditionsDialog() {
                    @Override
                    public void closed(boolean canceled) {
                        if (!canceled){
                            //A new condition object has been edited
                            conditionsListAdapter.add(newCondition);
                            conditionsListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                cd.show();
                break;

            case 4: //add tone
                final Style.InstrumentNotes.Substyle.BarStyle.Tone newTone = new Style.InstrumentNotes.Substyle.BarStyle.Tone(4,1,4,1);
                // As in the context-menu add, a drums instrument checked on page 0 gives the tone
                // a one-entry drumSounds array, and the range defaults to 55 to 70.
                if (instrumentsListAdapter.getItem(lstInstruments.getCheckedItemPosition()).instrument.drums)
                    newTone.drumSounds = new int[] {35};
                newTone.rangeFrom = 55;
                newTone.rangeTo = 70;
                EditNotesDialog nd = new EditNotesDialog(ActivityStyleEditor.this, newTone, barstylesListAdapter.getItem(lstBarstyles.getCheckedItemPosition()).barTime);
                nd.setOnDialogListener(new EditNotesDialog.OnDialogListener() {
                    @Override
                    public void dialogClosed(boolean canceled) {
                        if (!canceled){
                            //new tone object has been edited
                            notesListAdapter.add(newTone);
                            notesListAdapter.notifyDataSetChanged();
                            //update graphics
                            notesView.tones = notesListAdapter.tones;
                            notesView.updateViewHeight();
                        }
                    }
                });
                nd.show();
                break;
        }
    }

    /**
     * Asks for confirmation; on YES it starts MainActivity and finishes this screen, while
     * dismissing or canceling keeps the editor open.
     */
    private void openProjectEditor(){
        MessageDialog md = new MessageDialog(this, R.string.openProjectEditor, R.string.openProjectEditorInfo, MessageDialog.MessageDialogType.QUESTION, MessageDialog.MessageDialogButtons.YES_CANCEL);
        md.setOnMessageDialogAction(new MessageDialog.OnMessageDialogAction() {
            @Override
            public void dismissed() {
                // NOP
            }

            @Override
            public void canceled() {
                // NOP
            }

            @Override
            public void buttonClicked(MessageDialog.MessageDialogButton button) {
                if (button == MessageDialog.MessageDialogButton.YES) {
                    Intent i = new Intent(ActivityStyleEditor.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });
        md.show();
    }

    /**
     * Shows the dialog that creates a style; the style it hands back replaces the current one only
     * after the previous style has been saved.
     */
    private void showNewStyleDialog(){
        NewStyleDialog d = new NewStyleDialog(this);
        d.setOnNewStyleListener(new NewStyleDialog.OnNewStyleListener() {
            @Override
            public void canceled() {
                //NOP
            }

            @Override
            public void newStyle(Style s) {
                // The previous style is saved before it is replaced. A failed save is told, and
                // the previous style stays open with its edits.
                if (ActivityStyleEditor.this.style != null)
                {
                    try {
                        ActivityStyleEditor.this.style.save();
                    } catch (IOException e) {
                        e.printStackTrace();
                        new MessageDialog(ActivityStyleEditor.this, R.string.newStyle, R.string.errorSavingStyle, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                        return;
                    }
                }

                // After the switch the title shows the style name, the flipper goes back to page
                // 0, and the instruments list is rebuilt from the new style, so the deeper pages
                // are reached again only through fresh taps.
                ActivityStyleEditor.this.style = s;
                ActivityStyleEditor.this.setTitle(s.name);
                resetViewFlipper();
                updateInstrumentsList();
                // These items are enabled only here and in the open flow, and the add item is
                // titled for instruments because page 0 is now displayed.
                ActivityStyleEditor.this.menu.findItem(R.id.menu_style_add).setEnabled(true);
                ActivityStyleEditor.this.menu.findItem(R.id.menu_style_add).setTitle(R.string.addInstrument);
                ActivityStyleEditor.this.menu.findItem(R.id.menu_style_editor_publish).setEnabled(true);
                ActivityStyleEditor.this.menu.findItem(R.id.menu_file_save_style).setEnabled(true);
                ActivityStyleEditor.this.menu.findItem(R.id.menu_style_settings).setEnabled(true);
            }
        });
        d.show();
    }

    /**
     * Opens a file chooser and loads the chosen file as the new style. One catch covers both
     * saving the previous style and reading the new file, so if either throws, the field is not
     * reassigned, the old style stays open, and the open-error message is shown.
     */
    private void showOpenStyleDialog(){
        OpenStyleDialog d = new OpenStyleDialog(ActivityStyleEditor.this);

        d.setOnFileSelected(new OpenStyleDialog.OnFileSelected() {
            @Override
            public void fileSelected(File f) {

                try {
                    if (ActivityStyleEditor.this.style != null)
                    {
                        ActivityStyleEditor.this.style.save();
                    }

                    // The file is read before anything on screen changes, so a failed read leaves
                    // the title, pages and menu as they were.
                    ActivityStyleEditor.this.style = new com.garbelio.band2play.Style(f);
                    ActivityStyleEditor.this.setTitle(style.name);
                    resetViewFlipper();
                    updateInstrumentsList();
                    ActivityStyleEditor.this.menu.findItem(R.id.menu_style_add).setEnabled(true);
                    ActivityStyleEditor.this.menu.findItem(R.id.menu_style_add).setTitle(R.string.addInstrument);
                    ActivityStyleEditor.this.menu.findItem(R.id.menu_style_editor_publish).setEnabled(true);
                    ActivityStyleEditor.this.menu.findItem(R.id.menu_file_save_style).setEnabled(true);
                    ActivityStyleEditor.this.menu.findItem(R.id.menu_style_settings).setEnabled(true);

                } catch (IOException e) {
                    e.printStackTrace();
                    new MessageDialog(ActivityStyleEditor.this, R.string.openStyle, R.string.errorOpeningStyle, MessageDialog.MessageDialogType.ERROR, MessageDialog.MessageDialogButtons.OK).show();
                }

            }
        });
        d.show();
    }

    //*******************************************************************************************************************************
    // adapter to show instruments on page 0
    //*******************************************************************************************************************************
    class InstrumentsListAdapter extends ArrayAdapter<Style.InstrumentNotes>
    {
        /**
         * Keeps its own reference to the list passed to ArrayAdapter, and getView reads rows from
         * it, so rows show the style's instruments directly. getView inflates a fresh row on every
         * call and leaves convertView unused.
         */
        ArrayList<Style.InstrumentNotes> instrumentNotes;
        Context context;

        public InstrumentsListAdapter(Context context,  ArrayList<Style.InstrumentNotes> instrumentNotes) {
            super(context, R.layout.row_style_editor_instrument, instrumentNotes);
            this.instrumentNotes = instrumentNotes;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.row_style_editor_instrument, null);

            Style.InstrumentNotes currentObject = instrumentNotes.get(position);
            TextView txwInstrumentName = mView.findViewById(R.id.txwRowStyleEditorInstrumentName);

            //set text
            txwInstrumentName.setText(currentObject.instrument.name);

            return mView;
        }
    }

    //*******************************************************************************************************************************
    // adapter to show substyles on page 1
    //*******************************************************************************************************************************
    class SubstylesListAdapter extends ArrayAdapter<Style.InstrumentNotes.Substyle>
    {
        /**
         * Same structure as the instruments adapter, over an instrument's substyles; each row
         * shows only the substyle name.
         */
        ArrayList<Style.InstrumentNotes.Substyle> substyles;
        Context context;

        public SubstylesListAdapter(Context context,  ArrayList<Style.InstrumentNotes.Substyle> substyles) {
            super(context, R.layout.row_style_editor_substyle, substyles);
            this.substyles = substyles;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.row_style_editor_substyle, null);

            Style.InstrumentNotes.Substyle currentObject = substyles.get(position);
            TextView txwSubstyleName = mView.findViewById(R.id.txwRowStyleEditorSubstyleName);

            //set text
            txwSubstyleName.setText(currentObject.name);

            return mView;
        }
    }

    //*******************************************************************************************************************************
    // adapter to show Barstyles on page 2
    //*******************************************************************************************************************************
    class BarstylesListAdapter extends ArrayAdapter<Style.InstrumentNotes.Substyle.BarStyle>
    {
        /**
         * Over a substyle's barstyles; each row shows the ID, the bar time text, the probability
         * and the number of conditions of that barstyle.
         */
        ArrayList<Style.InstrumentNotes.Substyle.BarStyle> barStyles;
        Context context;

        public BarstylesListAdapter(Context context,  ArrayList<Style.InstrumentNotes.Substyle.BarStyle> barStyles) {
            super(context, R.layout.row_style_editor_barstyle, barStyles);
            this.barStyles = barStyles;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.row_style_editor_barstyle, null);

            Style.InstrumentNotes.Substyle.BarStyle currentObject = barStyles.get(position);

            TextView txwBarstyleID = mView.findViewById(R.id.txwRowStyleEditorBarstyleID);
            TextView txwBarstyleBartime = mView.findViewById(R.id.txwRowStyleEditorBarstyleBartime);
            TextView txwBarstyleProbability = mView.findViewById(R.id.txwRowStyleEditorBarstyleProbability);
            TextView txwBarstyleConditions = mView.findViewById(R.id.txwRowStyleEditorBarstyleConditions);

            //set text
            txwBarstyleID.setText(currentObject.ID);
            // Numbers are turned into text with String.valueOf before setText, so TextView does
            // not read them as resource ids.
            txwBarstyleBartime.setText(currentObject.barTime.toString());
            txwBarstyleProbability.setText(String.valueOf(currentObject.probability));
            txwBarstyleConditions.setText(String.valueOf(currentObject.conditions.size()));

            return mView;
        }
    }

    //*******************************************************************************************************************************
    // adapter to show conditions on page 3
    //*******************************************************************************************************************************
    class ConditionsListAdapter extends ArrayAdapter<Style.InstrumentNotes.Substyle.BarStyle.Condition>
    {
        /**
         * Over a barstyle's conditions; each row shows a type label, an equation or description,
         * and how many tones the condition holds.
         */
        ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Condition> conditions;
        Context context;

        public ConditionsListAdapter(Context context,  ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Condition> conditions) {
            super(context, R.layout.row_style_editor_condition, conditions);
            this.conditions = conditions;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.row_style_editor_condition, null);

            // A null comparator outranks the type: such a condition gets the default labels
            // whatever its conditionType, and the switch below runs only once a comparator is set.
            Style.InstrumentNotes.Substyle.BarStyle.Condition currentObject = conditions.get(position);

            TextView txwConditionType = mView.findViewById(R.id.txwRowStyleEditorConditionType);
            TextView txwConditionEquation = mView.findViewById(R.id.txwRowStyleEditorConditionEquation);
            TextView txwConditionNotesCount = mView.findViewById(R.id.txwRowStyleEditorConditionNotesCount);

            //set text

            if (currentObject.comparator == null){
                txwConditionType.setText(R.string.defaultCondition);
                txwConditionEquation.setText(R.string.defaultConditionDes);

            }else{

                switch (currentObject.conditionType){
                    case NORMAL:
                        txwConditionType.setText(R.string.normalCondition);
                        String compare = "";
                        // The NOT_EQUAL comparator gets its own symbol, and every other comparator
                        // is shown as "=".
                        if (currentObject.comparator == Style.InstrumentNotes.Substyle.BarStyle.Condition.Comparator.NOT_EQUAL)
                            compare = "\u2260";
                        else
                            compare = "=";
                        // The equation is built as the left value's toString, then the symbol,
                        // then the right side text, with no spaces in between.
                        txwConditionEquation.setText(currentObject.leftSideValue.toString() + compare + currentObject.rightSideValue);
                        break;

                    case ELSE:
                        txwConditionType.setText(R.string.elseCondition);
                        txwConditionEquation.setText(R.string.elseConditionDes);
                        break;
                }
            }

            // The tone count is shown for every condition, including default and ELSE ones.
            txwConditionNotesCount.setText(String.valueOf(currentObject.tones.size()));

            return mView;
        }
    }

    //*******************************************************************************************************************************
    // adapter to show notes on page 4
    //*******************************************************************************************************************************
    class NotesListAdapter extends ArrayAdapter<Style.InstrumentNotes.Substyle.BarStyle.Tone>
    {
        /**
         * Over a condition's tones, the same list that notesView draws; each row shows volume,
         * start, duration and where the tone comes from.
         */
        ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> tones;
        Context context;

        public NotesListAdapter(Context context,  ArrayList<Style.InstrumentNotes.Substyle.BarStyle.Tone> tones) {
            super(context, R.layout.row_style_editor_note, tones);
            this.tones = tones;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View mView = LayoutInflater.from(context).inflate(R.layout.row_style_editor_note, null);

            Style.InstrumentNotes.Substyle.BarStyle.Tone currentObject = tones.get(position);

            TextView txwToneSource = mView.findViewById(R.id.txwRowStyleEditorNotesToneSource);
            TextView txwNoteStartUnit = mView.findViewById(R.id.txwRowStyleEditorNoteStartUnit);
            TextView txwNoteDuration = mView.findViewById(R.id.txwRowStyleEditorNoteDuration);
            TextView txwNoteVolume = mView.findViewById(R.id.txwRowStyleEditorNoteVolume);

            //set text
            txwNoteVolume.setText(String.valueOf((int)currentObject.volume) + "%");
            // Volume is cast to int before the percent sign, so the fraction is cut off, for
            // example 87.6 shows as "87%". Start and duration are each shown as unit and position
            // separated by " / ".
            txwNoteStartUnit.setText(String.valueOf(currentObject.startUnit) + " / " + String.valueOf(currentObject.startPos));
            txwNoteDuration.setText(String.valueOf(currentObject.durationUnit) + " / " + String.valueOf(currentObject.durationPos));

            // A non-null drumSounds array marks a drum tone and shows the drums label; noteType is
            // read only when it is null.
            if (currentObject.drumSounds != null)
                txwToneSource.setText(R.string.drums);
            else{
                switch (currentObject.noteType){

                    case ALL_TONES:
                        txwToneSource.setText(R.string.allTonesOfChord);
                        break;

                    case ALL_TONES_WO_BASS:
                        txwToneSource.setText(R.string.allTonesWOBass);
                        break;

                    case BASS_TONE:
                        txwToneSource.setText(R.string.bassToneOnly);
                        break;

                    case TONE:
                        // val1 is given a trailing dot before being placed in the string resource,
                        // so val1 of 3 is passed as "3.".
                        txwToneSource.setText(getString(R.string.onlyThexthTone, String.valueOf(currentObject.val1) + "."));
                        break;

                    case ADD_TONE:
                        // val1 gets the same trailing dot and val2 is passed unchanged as the
                        // second format argument.
                        txwToneSource.setText(getString(R.string.addTonexy, String.valueOf(currentObject.val1) + ".", String.valueOf(currentObject.val2)));
                        break;
                    case ABS_TONE:
                        txwToneSource.setText(getString(R.string.absValueInfo, String.valueOf(currentObject.val1)));
                        break;
                }
            }

            return mView;
        }
    }
}
