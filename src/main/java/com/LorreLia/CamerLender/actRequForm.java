/*
 * Builds one screen that either collects a new task from the user or displays an existing one,
 * chosen by the integer "mode" extra that onCreate reads: 300 leads to fillNewRequ and 350 to
 * showExistingRequ, both only after initViews has bound the views and loaded the key arrays. The
 * new-task path checks the input, leaves the finished request in controller.pendingRequest and
 * returns RESULT_OK. The view path reads controller.currentRequest, works out from owner, worker,
 * state, time window and distance which actions the bottom buttons offer, and returns the chosen
 * one as an "action" extra. Data moves between this screen and the rest of the app through the
 * AppGlobals and DeviceState singletons and the returned intents. The nested DateField and
 * TimeField classes tie picker dialogs to text boxes and keep the picked text.
 */
package com.LorreLia.CamerLender;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class actRequForm extends AppCompatActivity {

    /**
     * Bottom-row buttons. initViews leaves only button_Okay visible; the two fillers and their
     * branches re-show the ones they need, relabel them and install the click listener that sets
     * the result and finishes, so what a button does depends on which branch ran.
     */
    Button button_Okay = null;
    Button button_Create = null;
    Button button_Cancel = null;
    Button button_Delete = null;
    /**
     * Assigned in onCreate before initViews and the fillers run, because the fillers' listeners
     * add extras to these objects and hand them to setResult.
     */
    Intent resultIntent;
    Intent rewardPendingIntent;
    Intent rewardReceivedIntent;

    /**
     * Most values come as a pair: a box such as editText_Long and a companion whose name ends in
     * T. The fillers show or hide the two of a pair together, and initViews makes the companions,
     * and the values never typed into, non-clickable and non-focusable.
     */
    TextView textView_top_STATUS = null;
    EditText editText_Long = null;
    EditText editText_LongT = null;
    EditText editText_Lati = null;
    EditText editText_LatiT = null;
    EditText editText_State = null;
    EditText editText_StateT = null;
    EditText editText_TaskOwner = null;
    EditText editText_TaskOwnerT = null;
    EditText editText_TaskWorker = null;
    EditText editText_TaskWorkerT = null;
    EditText editText_Bonus = null;
    EditText editText_BonusT = null;
    EditText editText_Balance = null;
    EditText editText_BalanceT = null;
    EditText editText_TaskOffer = null;
    EditText editText_TaskOfferT = null;
    EditText editText_TaskPayAddr = null;
    EditText editText_TaskPayAddrT = null;

    /**
     * Only the new-task form shows button_Detailed and its spacer; pressing it hides both again
     * and reveals the optional rows.
     */
    Button button_Detailed = null;
    TextView textView_bottom_spacer_Detailed = null;
    TextView textView_bottom_spacer_Delete = null;

    /**
     * D1/T1 and D2/T2 hold the start and due date and time as yyyy-MM-dd and HH:mm text. P1 and P2
     * are read-only and are shown or hidden together with those four boxes.
     */
    EditText editText_CommentsT  = null;
    EditText editText_Comments = null;
    EditText editText_P1 = null;
    EditText editText_D1 = null;
    EditText editText_T1 = null;
    EditText editText_P2 = null;
    EditText editText_D2 = null;
    EditText editText_T2 = null;

    /**
     * Caption boxes for the spinners below; editText_PhotoSet_numPh is the caption of
     * spinner_PhotoSet_numPh even though its name has no trailing T.
     */
    EditText editText_RequCategT = null;
    EditText editText_TaskUnitsT = null;
    EditText editText_TaskSvetT = null;
    EditText editText_ProximityT = null;
    EditText editText_DirectionT = null;
    EditText editText_ProdOrientT = null;
    EditText editText_ProdTypeT = null;
    EditText editText_ProdPubT = null;
    EditText editText_PhotoSet_numPh = null;

    /**
     * The entries of these spinners come from the layout. At submit most are read as the selected
     * item's text, while ProdPub, TaskUnits and RequCateg are read by selected id, so reordering
     * those three lists changes the values that get stored.
     */
    Spinner spinner_PhotoSet_numPh = null;
    Spinner spinner_RequCateg = null;
    Spinner spinner_TaskUnits = null;
    Spinner spinner_TaskSvet = null;
    Spinner spinner_Proximity = null;
    Spinner spinner_Direction = null;
    Spinner spinner_ProdOrient = null;
    Spinner spinner_ProdPub = null;
    Spinner spinner_ProdType = null;

    /**
     * Loaded from string-array resources in initViews. categoryKeys and unitKeys are indexed by
     * the category and unit spinners' selected ids when a task is created and searched with
     * indexOf when one is displayed, so each array must list its keys in the same order as its
     * spinner's entries.
     */
    String[] categoryKeys;
    String[] unitKeys;
    String[] photoSetKeys;

    /**
     * Process-wide singletons: controller supplies the user record dbUser, the appConfig minimums,
     * markerMine, pendingRequest, currentRequest and the date and amount helpers; deviceInfo
     * supplies androidId, latLng, calendar, utcDateFormat and mediaDir.
     */
    AppGlobals controller = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();


    /**
     * Sets the form up once per launch. A recreated instance is closed instead of rebuilt, so the
     * form never has to restore its fields, its listeners or the request it was showing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final String TAG = this.toString()+" onCreate(): ";
        controller.logMessage( 7,TAG, " --- START");

        super.onCreate(savedInstanceState);

        // A saved state means the activity is being recreated by the system; it finishes at once
        // without setting a result, so the caller receives RESULT_CANCELED with no data.
        if (savedInstanceState!= null) {
            finish();
            return;
        } else {
            setContentView(R.layout.layout_actrequform3);
            // Portrait is requested here and again in onStart, onRestart and onResume, while
            // onPause, onStop and onDestroy set UNSPECIFIED, so the lock is held only while the
            // form is in front.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Without a "mode" extra the value is -1; any value other than 300 or 350 matches no
            // case below, which leaves the initViews layout on screen with no listener on
            // button_Okay.
            int mode = getIntent().getIntExtra("mode", -1);
            controller.logMessage(9,TAG, " --- mode = "+ mode);

            // Three separate result intents exist because the worker's reward confirmation returns
            // rewardPendingIntent or rewardReceivedIntent. Every other path returns resultIntent.
            resultIntent = new Intent();
            rewardPendingIntent = new Intent();
            rewardReceivedIntent = new Intent();
            resultIntent.putExtra("mode", mode);            // Key to return for PAY / CREATE
            rewardPendingIntent.putExtra("mode", mode);     // Key to return for Pending
            rewardReceivedIntent.putExtra("mode", mode);    // Key to return for Received

            // initViews must come before either filler, since both use the view fields and key
            // arrays it assigns without any null checks.
            initViews();

            switch (mode) {                                 //  Our own activity request codes...
                case   300:                                 //    create new task
                    controller.logMessage(9,TAG, " --- IF fillNewRequ ");
                    fillNewRequ();
                    break;
                case   350:                                 //    view existing task
                    controller.logMessage(9,TAG, " --- IF viewExistingRequ ");
                    showExistingRequ();
                    break;
            }
        }
        controller.logMessage( 7,TAG, " --- END");
    }


    /**
     * Each lifecycle callback logs itself. The callbacks that bring the form forward request
     * portrait again; the ones that take it away set UNSPECIFIED.
     */
    @Override
    public void onStart() {	controller.logMessage(7,this.toString(), " --- onStart"); super.onStart(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
    @Override
    public void onRestart() {controller.logMessage(7,this.toString(), " --- onRestart"); super.onRestart(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
    @Override
    public void onResume() { controller.logMessage(7,this.toString(), " --- onResume");	super.onResume(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);}
    @Override
    public void onPause() { controller.logMessage(7,this.toString(), " --- onPause");	super.onPause(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
    @Override
    public void onStop() { controller.logMessage(7,this.toString(), " --- onStop");	super.onStop(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
    @Override
    public void onDestroy() {controller.logMessage(7,this.toString(), " --- onDestroy");	super.onDestroy(); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    // finish() is called when the destroy did not come from finishing; onCreate likewise closes
    // any instance that is recreated from saved state.
    if(!isFinishing()){
        finish();}}


    /**
     * Binds every view field, applies the defaults both fillers start from and loads the key
     * arrays. It holds no per-request logic, so anything that differs between creating and viewing
     * a task belongs in the fillers.
     */
    void initViews() {

        button_Detailed = (Button) findViewById(R.id.button_requ_Detailed);
        button_Okay = (Button) findViewById(R.id.button_requ_OK);
        button_Create = (Button) findViewById(R.id.button_Create);
        button_Cancel = (Button) findViewById(R.id.button_Cancel);
        button_Delete = (Button) findViewById(R.id.button_requ_Delete);

        // Default buttons: only button_Okay is shown, and its text and listener are set later by
        // whichever filler or branch runs.
        button_Cancel.setVisibility(View.GONE);
        button_Create.setVisibility(View.GONE);
        button_Okay.setVisibility(View.VISIBLE);
        button_Detailed.setVisibility(View.GONE);
        button_Delete.setVisibility(View.GONE);


        // The spacers named for the Detailed and Delete buttons start hidden together with those
        // buttons.
        textView_bottom_spacer_Detailed = (TextView) findViewById(R.id.textView_bottom_spacer_DETAILD);
        textView_bottom_spacer_Delete = (TextView) findViewById(R.id.textView_bottom_spacer_Delete);
        textView_bottom_spacer_Detailed.setVisibility(View.GONE);
        textView_bottom_spacer_Delete.setVisibility(View.GONE);

        // getResources needs the activity's context, which is attached only after construction, so
        // these arrays cannot be loaded in field initializers.
        categoryKeys = getResources().getStringArray(R.array.array_RequCateg_KEYS);
        unitKeys = getResources().getStringArray(R.array.array_TaskUnits_KEYS);
        photoSetKeys = getResources().getStringArray(R.array.array_PhotoSet_numPhotos);

        // Each id must exist in layout_actrequform3, because the calls below dereference every one
        // of these fields.
        textView_top_STATUS = (TextView) findViewById(R.id.textView_top_STATUS);
        editText_Long = (EditText) findViewById(R.id.editText_Long);
        editText_LongT = (EditText) findViewById(R.id.editText_LongT);
        editText_Lati = (EditText) findViewById(R.id.editText_Lati);
        editText_LatiT = (EditText) findViewById(R.id.editText_LatiT);
        editText_State = (EditText) findViewById(R.id.editText_State);
        editText_StateT = (EditText) findViewById(R.id.editText_StateT);
        editText_TaskOwner = (EditText) findViewById(R.id.editText_TaskOwner);
        editText_TaskOwnerT = (EditText) findViewById(R.id.editText_TaskOwnerT);
        editText_TaskWorker = (EditText) findViewById(R.id.editText_TaskWorker);
        editText_TaskWorkerT = (EditText) findViewById(R.id.editText_TaskWorkerT);
        editText_Bonus = (EditText) findViewById(R.id.editText_Bonus);
        editText_BonusT = (EditText) findViewById(R.id.editText_BonusT);
        editText_Balance = (EditText) findViewById(R.id.editText_Balance);
        editText_BalanceT = (EditText) findViewById(R.id.editText_BalanceT);
        editText_TaskOffer = (EditText) findViewById(R.id.editText_TaskOffer);
        editText_TaskOfferT = (EditText) findViewById(R.id.editText_TaskOfferT);
        editText_TaskPayAddr = (EditText) findViewById(R.id.editText_TaskPayAddr);
        editText_TaskPayAddrT = (EditText) findViewById(R.id.editText_TaskPayAddrT);
        editText_CommentsT = (EditText) findViewById (R.id.editText_CommentsT);
        editText_Comments = (EditText) findViewById (R.id.editText_Comments);
        editText_P1 = (EditText) findViewById (R.id.editText_P1);
        editText_D1 = (EditText) findViewById (R.id.editText_D1);
        editText_T1 = (EditText) findViewById (R.id.editText_T1);
        editText_P2 = (EditText) findViewById (R.id.editText_P2);
        editText_D2 = (EditText) findViewById (R.id.editText_D2);
        editText_T2 = (EditText) findViewById (R.id.editText_T2);
        editText_RequCategT = (EditText) findViewById (R.id.editText_RequCategT);
        editText_TaskUnitsT = (EditText) findViewById (R.id.editText_TaskUnitsT);
        editText_TaskSvetT = (EditText) findViewById (R.id.editText_TaskSvetT);
        editText_ProximityT = (EditText) findViewById (R.id.editText_ProximityT);
        editText_DirectionT = (EditText) findViewById (R.id.editText_DirectionT);
        editText_ProdOrientT = (EditText) findViewById (R.id.editText_ProdOrientT);
        editText_ProdTypeT = (EditText) findViewById (R.id.editText_ProdTypeT);
        editText_ProdPubT = (EditText) findViewById (R.id.editText_ProdPubT);
        editText_PhotoSet_numPh = (EditText) findViewById (R.id.editText_PhotoSet_numPhotosT);

        spinner_PhotoSet_numPh = (Spinner) findViewById(R.id.spinner_PhotoSet_numPhotos);
        spinner_RequCateg = (Spinner) findViewById(R.id.spinner_RequCateg);
        spinner_TaskUnits = (Spinner) findViewById(R.id.spinner_TaskUnits);
        spinner_TaskSvet = (Spinner) findViewById(R.id.spinner_TaskSvet);
        spinner_Proximity = (Spinner) findViewById(R.id.spinner_Proximity);
        spinner_Direction = (Spinner) findViewById(R.id.spinner_Direction);
        spinner_ProdOrient = (Spinner) findViewById(R.id.spinner_ProdOrient);
        spinner_ProdPub = (Spinner) findViewById(R.id.spinner_ProdPub);
        spinner_ProdType = (Spinner) findViewById(R.id.spinner_ProdType);

        // --- make all read-only texts non-clickable
        editText_Long.setClickable(false);
        editText_LongT.setClickable(false);
        editText_Lati.setClickable(false);
        editText_LatiT.setClickable(false);
        editText_State.setClickable(false);
        editText_StateT.setClickable(false);
        editText_TaskOwner.setClickable(false);
        editText_TaskOwnerT.setClickable(false);
        editText_TaskWorker.setClickable(false);
        editText_TaskWorkerT.setClickable(false);
        editText_TaskPayAddr.setClickable(false);
        editText_TaskPayAddrT.setClickable(false);
        editText_Bonus.setClickable(false);
        editText_BonusT.setClickable(false);
        editText_TaskOfferT.setClickable(false);
        editText_TaskUnitsT.setClickable(false);
        editText_RequCategT.setClickable(false);
        editText_Balance.setClickable(false);
        editText_BalanceT.setClickable(false);
        editText_CommentsT.setClickable(false);
        editText_P1.setClickable(false);
        editText_P2.setClickable(false);
        editText_TaskSvetT.setClickable(false);
        editText_ProximityT.setClickable(false);
        editText_DirectionT.setClickable(false);
        editText_ProdOrientT.setClickable(false);
        editText_ProdTypeT.setClickable(false);
        editText_ProdPubT.setClickable(false);
        editText_PhotoSet_numPh.setClickable(false);

        // ! readble editText_***T must be !clickable !enabled
        // ! writeble editText_*** must be clickable or enabled
        //"enabled" means: whether the user can interact with it (e.g.: touch it, scroll it).
        // "clickable" means: whether the view can be clicked


        editText_LatiT.setFocusable(false);
        // An EditText that cannot take focus cannot receive typed input, so this list decides
        // which boxes stay editable. TaskOffer, Comments and the four date and time boxes are left
        // out, which keeps them editable on the new-task form; showExistingRequ turns their focus
        // off itself.
        editText_Lati.setFocusable(false);
        editText_LongT.setFocusable(false);
        editText_Long.setFocusable(false);
        editText_StateT.setFocusable(false);
        editText_State.setFocusable(false);
        editText_TaskOwnerT.setFocusable(false);
        editText_TaskOwner.setFocusable(false);
        editText_TaskPayAddrT.setFocusable(false);
        editText_TaskPayAddr.setFocusable(false);
        editText_TaskWorkerT.setFocusable(false);
        editText_TaskWorker.setFocusable(false);
        editText_BonusT.setFocusable(false);
        editText_Bonus.setFocusable(false);
        editText_TaskOfferT.setFocusable(false);
        editText_TaskUnitsT.setFocusable(false);
        editText_RequCategT.setFocusable(false);
        editText_Balance.setFocusable(false);
        editText_BalanceT.setFocusable(false);
        editText_CommentsT.setFocusable(false);
        editText_P1.setFocusable(false);
        editText_P2.setFocusable(false);
        editText_TaskSvetT.setFocusable(false);
        editText_ProximityT.setFocusable(false);
        editText_DirectionT.setFocusable(false);
        editText_ProdOrientT.setFocusable(false);
        editText_ProdTypeT.setFocusable(false);
        editText_ProdPubT.setFocusable(false);
        editText_PhotoSet_numPh.setFocusable(false);

        // AT THE VERY BEGINNING we hide some extra edit panels...

        editText_Balance.setVisibility(View.GONE);
        // The balance rows stay hidden unless fillNewRequ or its unit listener shows them.
        editText_BalanceT.setVisibility(View.GONE);

        // The photo-count row stays hidden until the product type is PhotoSet, either chosen on
        // the new-task form or stored in a displayed task.
        editText_PhotoSet_numPh.setVisibility(View.GONE);
        spinner_PhotoSet_numPh.setVisibility(View.GONE);
    }



    /**
     * Prepares the creation form and installs its listeners; nothing leaves the form until
     * button_Okay passes every check. controller.markerMine and controller.dbUser must be set
     * before this runs, since both are dereferenced here and again on each submit.
     */
    void fillNewRequ() {
        final String TAG = this.toString()+" svsRequForm_FillNewRequ(): ";
        controller.logMessage(7,TAG, " --- START");


        setTitle("CamerLender: New Task");

        // CreateRequForm = fill for ADD NEW request ---------------------------------------------

        button_Okay.setText("Create Task");

        // Shown with eight decimals in the default locale of String.format; the submit handler
        // does not read these boxes back but takes the position from markerMine again.
        editText_Lati.setText(String.format("%.8f", controller.markerMine.getPosition().latitude));
        editText_Long.setText(String.format("%.8f", controller.markerMine.getPosition().longitude));

        // The status text is used only when an existing task is viewed.
        textView_top_STATUS.setVisibility(View.GONE);

        // let's hide some texts...

        editText_Bonus.setVisibility(View.GONE);
        // Owner, worker, state, bonus and pay address belong to an existing task and have no value
        // on a new one.
        editText_BonusT.setVisibility(View.GONE);
        editText_State.setVisibility(View.GONE);
        editText_StateT.setVisibility(View.GONE);
        editText_TaskOwner.setVisibility(View.GONE);
        editText_TaskOwnerT.setVisibility(View.GONE);
        editText_TaskWorker.setVisibility(View.GONE);
        editText_TaskWorkerT.setVisibility(View.GONE);
        editText_TaskPayAddr.setVisibility(View.GONE);
        editText_TaskPayAddrT.setVisibility(View.GONE);


        // --------------------------------------------------------------------------------- LISTENERS ---
        // DATE & TIME listeners

        Calendar dueCal = Calendar.getInstance();
        // The default due date is two months from the device clock. The default start date comes
        // from deviceInfo.calendar instead.
        dueCal.add(Calendar.MONTH, 2);

        // The formatters here use Locale.US, as those in DateField and TimeField do.
        Date today = deviceInfo.calendar.getTime();
        Date inTwoMonths = dueCal.getTime();
        // Both dates use yyyy-MM-dd so they match what DateField.onDateSet writes and what the
        // submit handler joins with the time text.
        String todayS = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(today);
        String inTwoMonthsS = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(inTwoMonths);
        controller.logMessage(9,TAG, " --- IF fillNewRequ date1a: " + today);
        controller.logMessage(9,TAG, " --- IF fillNewRequ date1b: " + todayS);
        controller.logMessage(9,TAG, " --- IF fillNewRequ date1a: " + inTwoMonths);
        controller.logMessage(9,TAG, " --- IF fillNewRequ date2b: " + inTwoMonthsS);

        // The boxes get their text before the DateField and TimeField wrappers are built, because
        // each constructor copies the box text once as its starting value; built first, their
        // getText would return the layout's text until a picker is used.
        editText_D1.setText(todayS);
        editText_D2.setText(inTwoMonthsS);
        editText_T1.setText("00:00");
        editText_T2.setText("23:59");
        // At submit the dates come from these four wrappers, not from the boxes, so only the
        // starting text and picker results count; text typed straight into a box is not read back.
        final DateField d1 = new DateField(actRequForm.this, editText_D1);
        final DateField d2 = new DateField(actRequForm.this, editText_D2);
        final TimeField t1 = new TimeField(actRequForm.this, editText_T1);
        final TimeField t2 = new TimeField(actRequForm.this, editText_T2);


        controller.logMessage(9,TAG, " --- IF fillNewRequ: dbUserBalance="+controller.dbUser.balance);


        // let's hide texts now...

        button_Detailed.setVisibility(View.VISIBLE);
        // Detailed and the balance rows are shown; the balance text is dbUser.balance turned into
        // a string, the same value the vTok balance check compares the offer against.
        textView_bottom_spacer_Detailed.setVisibility(View.VISIBLE);
        editText_Balance.setVisibility(View.VISIBLE);
        editText_BalanceT.setVisibility(View.VISIBLE);
        editText_Balance.setText(controller.dbUser.balance+"");

        // The basic form hides location, comments and the date and time rows; Detailed, or
        // choosing PhotoSet, shows them again. Hidden rows keep their values, so submit always
        // sends the default dates and whatever comment text exists.
        editText_Long.setVisibility(View.GONE);
        editText_LongT.setVisibility(View.GONE);
        editText_Lati.setVisibility(View.GONE);
        editText_LatiT.setVisibility(View.GONE);
        editText_CommentsT.setVisibility(View.GONE);
        editText_Comments.setVisibility(View.GONE);
        editText_P1.setVisibility(View.GONE);
        editText_D1.setVisibility(View.GONE);
        editText_T1.setVisibility(View.GONE);
        editText_P2.setVisibility(View.GONE);
        editText_D2.setVisibility(View.GONE);
        editText_T2.setVisibility(View.GONE);
        // Proximity stays visible on the basic form with position 2 preselected.
        editText_ProximityT.setVisibility(View.VISIBLE);

        spinner_Proximity.setVisibility(View.VISIBLE);
        spinner_Proximity.setSelection(2);


        // These spinners start hidden but still get a preselected position, because submit reads
        // their selection whether or not they were ever shown.
        editText_ProdOrientT.setVisibility(View.GONE);
        spinner_ProdOrient.setVisibility(View.GONE);
        spinner_ProdOrient.setSelection(2);
        editText_TaskSvetT.setVisibility(View.GONE);
        spinner_TaskSvet.setVisibility(View.GONE);
        spinner_TaskSvet.setSelection(1);

        editText_ProdPubT.setVisibility(View.GONE);
        spinner_ProdPub.setVisibility(View.GONE);
        spinner_ProdPub.setSelection(1);

        editText_TaskOffer.setSelected(true);

        // Android also delivers a first onItemSelected for the starting position after layout, so
        // this runs once without any user action. Position 1 must be the "PhotoSet" entry, the
        // same text the submit checks test. Switching back to 0 or 2 hides the photo count and
        // shows Direction but leaves the date rows shown.
        spinner_ProdType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                controller.logMessage(9,TAG, " --- fillNewRequ: spinner_prodType.onItemSelected():  posi=" + posi + " item=" + parent.getItemAtPosition(posi).toString());
                switch (posi) {
                    case 0:
                    case 2:
                        editText_PhotoSet_numPh.setVisibility(View.GONE);
                        spinner_PhotoSet_numPh.setVisibility(View.GONE);
                        editText_DirectionT.setVisibility(View.VISIBLE);
                        spinner_Direction.setVisibility(View.VISIBLE);
                        break;
                    case 1:     //  PhotoSet
                        editText_PhotoSet_numPh.setVisibility(View.VISIBLE);
                        spinner_PhotoSet_numPh.setVisibility(View.VISIBLE);
                        editText_DirectionT.setVisibility(View.GONE);
                        spinner_Direction.setVisibility(View.GONE);
                        editText_P1.setVisibility(View.VISIBLE);
                        editText_D1.setVisibility(View.VISIBLE);
                        editText_T1.setVisibility(View.VISIBLE);
                        editText_P2.setVisibility(View.VISIBLE);
                        editText_D2.setVisibility(View.VISIBLE);
                        editText_T2.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), "We recommend to offer\nat least about 5 USD per photo..." , Toast.LENGTH_LONG).show();
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Position 0 shows the balance rows and every other unit hides them. The balance check on
        // submit is tied to the "vTok" key from unitKeys, not to this position, so the rows are
        // meaningful only while position 0 maps to that key.
        spinner_TaskUnits.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int posi, long id) {
                controller.logMessage(9,TAG, " --- fillNewRequ: spinner_TaskUnits.onItemSelected():  posi=" + posi + " item=" + parent.getItemAtPosition(posi).toString());
                if (posi == 0) {
                    editText_BalanceT.setVisibility(View.VISIBLE);
                    editText_Balance.setVisibility(View.VISIBLE);
                } else {
                    editText_BalanceT.setVisibility(View.GONE);
                    editText_Balance.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });


        //------------------------------------------------------------------------------ BUTTON LISTENERS
        button_Detailed.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.logMessage(9,TAG, " --- NewRequ / DETAILED");
                // One-way reveal: the button and its spacer hide themselves and every optional row
                // is shown; nothing on this form hides those rows again.
                button_Detailed.setVisibility(View.GONE);
                textView_bottom_spacer_Detailed.setVisibility(View.GONE);
                editText_CommentsT.setVisibility(View.VISIBLE);
                editText_Comments.setVisibility(View.VISIBLE);
                editText_P1.setVisibility(View.VISIBLE);
                editText_D1.setVisibility(View.VISIBLE);
                editText_T1.setVisibility(View.VISIBLE);
                editText_P2.setVisibility(View.VISIBLE);
                editText_D2.setVisibility(View.VISIBLE);
                editText_T2.setVisibility(View.VISIBLE);

                editText_ProximityT.setVisibility(View.VISIBLE);
                spinner_Proximity.setVisibility(View.VISIBLE);

                editText_ProdOrientT.setVisibility(View.VISIBLE);
                spinner_ProdOrient.setVisibility(View.VISIBLE);

                editText_TaskSvetT.setVisibility(View.VISIBLE);
                spinner_TaskSvet.setVisibility(View.VISIBLE);

                editText_ProdPubT.setVisibility(View.VISIBLE);
                spinner_ProdPub.setVisibility(View.VISIBLE);

            }});

        // The checks run in a fixed order: zero offer, PhotoSet per-photo minimum, per-unit
        // minimum, whole vTok, vTok balance, start before due, then the date window. Each failure shows a
        // toast, sets pendingRequest back to null and returns, so the form stays open for
        // correction. pendingRequest is left non-null only when every check passes.
        button_Okay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                controller.logMessage(9,TAG, " --- NewRequ / CREATE");

                // A new RequestEntry is made on each press; every refused attempt below sets the
                // field back to null before returning.
                controller.pendingRequest = new AppGlobals.RequestEntry();
                // This "geo" is overwritten further down by the key chosen in the category
                // spinner.
                controller.pendingRequest.requestCategory = "geo";
                controller.pendingRequest.userId = controller.dbUser.id;          // owner id
                controller.pendingRequest.userAndroidId = deviceInfo.androidId;      // owner's device id
                controller.pendingRequest.requestStateBy = controller.dbUser.id;  // StateBy initially = owner
                controller.pendingRequest.requestState = "pending";               // State initially = pending

                // markerMine.getPosition() is read again on every press. This works after a rejection
                // because markerMine is cleared only on success.
                controller.pendingRequest.taskLon = String.valueOf(controller.markerMine.getPosition().longitude);    // remember our position
                controller.pendingRequest.taskLat = String.valueOf(controller.markerMine.getPosition().latitude);

                // With the defaults the two strings have the shape yyyy-MM-ddT00:00:00 and
                // yyyy-MM-ddT23:59:00, seconds being appended to the HH:mm text; convertLocalToUtc
                // turns them into the strings later parsed with deviceInfo.utcDateFormat.
                String d1_Loc = d1.getText()+"T"+t1.getText()+":00";
                String d2_Loc = d2.getText()+"T"+t2.getText()+":00";
                controller.pendingRequest.taskDateMin = controller.convertLocalToUtc(d1_Loc);
                controller.pendingRequest.taskDateMax = controller.convertLocalToUtc(d2_Loc);

                // The offer is stored as the raw box text, without trimming, and every check below
                // parses it again from this string.
                controller.pendingRequest.taskOffer = String.valueOf(editText_TaskOffer.getText());
                // Three quote characters are swapped before storing: an apostrophe and a backtick
                // become plus signs and a double quote becomes an asterisk. For example, it's "ok"
                // is stored as it+s *ok*.
                controller.pendingRequest.taskComment = String.valueOf(editText_Comments.getText()).replace('\'', '+').replace('\"', '*').replace('`', '+');
                // For an ArrayAdapter the item id equals the position, so with such an adapter
                // prodPublic is "0" or "1" for the first two entries, which matches the
                // equals("1") test used when a task is displayed.
                controller.pendingRequest.prodPublic = String.valueOf(spinner_ProdPub.getSelectedItemId());
                controller.pendingRequest.taskProximity = String.valueOf(spinner_Proximity.getSelectedItem());
                controller.pendingRequest.taskDirection = String.valueOf(spinner_Direction.getSelectedItem());
                controller.pendingRequest.taskSvet = String.valueOf(spinner_TaskSvet.getSelectedItem());
                controller.pendingRequest.taskOrientation = String.valueOf(spinner_ProdOrient.getSelectedItem());
                // Example: a selected id of 2 becomes the string "2", then the int 2, and the
                // stored units are unitKeys[2]; the category spinner is mapped into categoryKeys
                // the same way.
                controller.pendingRequest.taskOfferUnits = unitKeys[Integer.parseInt(String.valueOf(spinner_TaskUnits.getSelectedItemId()))];
                controller.pendingRequest.requestCategory = categoryKeys[Integer.parseInt(String.valueOf(spinner_RequCateg.getSelectedItemId()))];
                controller.pendingRequest.prodType = String.valueOf(spinner_ProdType.getSelectedItem());
                // The photo count is stored for every product type, although only PhotoSet tasks
                // use it in the checks below.
                controller.pendingRequest.taskPhsetNumPh = String.valueOf(spinner_PhotoSet_numPh.getSelectedItem());

                controller.logMessage(9,TAG, " --- ProdType = " + controller.pendingRequest.prodType);
                controller.logMessage(9,TAG, " --- PhSetNum = " + controller.pendingRequest.taskPhsetNumPh);
                controller.logMessage(9,TAG, " --- RequCate = " + controller.pendingRequest.requestCategory);
                controller.logMessage(9,TAG, " --- TaskOffe = " + controller.pendingRequest.taskOffer);
                controller.logMessage(9,TAG, " --- TaskUnit = " + controller.pendingRequest.taskOfferUnits);
                controller.logMessage(9,TAG, " --- TaskSve = " + controller.pendingRequest.taskSvet);
                controller.logMessage(9,TAG, " --- ProdOri = " + controller.pendingRequest.taskOrientation);
                controller.logMessage(9,TAG, " --- Proxim  = " + controller.pendingRequest.taskProximity);
                controller.logMessage(9,TAG, " --- Direct  = " + controller.pendingRequest.taskDirection);
                controller.logMessage(9,TAG, " --- ProdPub = " + controller.pendingRequest.prodPublic);
                controller.logMessage(9,TAG, " --- d1_Loc  = " + d1_Loc);
                controller.logMessage(9,TAG, " --- d2_Loc  = " + d2_Loc);
                controller.logMessage(9,TAG, " --- d1_UTC  = " + controller.pendingRequest.taskDateMin);
                controller.logMessage(9,TAG, " --- d2_UTC  = " + controller.pendingRequest.taskDateMax);
                controller.logMessage(9,TAG, " --- Comment = " + controller.pendingRequest.taskComment);


                // 1. check offer against the configured minimums
                if ( (controller.pendingRequest.taskOffer == null) || !controller.pendingRequest.taskOffer.matches(".*[0-9].*") || (Float.parseFloat(controller.pendingRequest.taskOffer)==0) ) {
                    // Reached for a null or zero offer, or one without a digit such as "" or ".".
                    // A negative offer is not stopped here but by the per-unit minimums below.
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer = 0");
                    Toast.makeText(getApplicationContext(), "Tokens offered must be > 0", Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }


                // Per-photo minimum for a PhotoSet paid in vTok: the offer must reach the photo
                // count times minPhotoRewardVTok. With a count of 5 and a minimum of 10 per photo,
                // 49 is refused and 50 passes, since the test is a strict less-than.
                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("vTok")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardVTok))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                Toast.makeText(getApplicationContext(),
                        "You offer too low reward for this PhotoSet\n"+
                                "we recommend at least "+(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardVTok)+" vTok"
                        , Toast.LENGTH_LONG).show();
                controller.pendingRequest = null;
                return;
                }

                // The same per-photo rule for the other units; each unit key must equal the string
                // tested here exactly, and a unit not listed in these checks skips the per-photo
                // minimum entirely.
                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("pUSD")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardUsd))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                    Toast.makeText(getApplicationContext(),
                            "You offer too low reward for this PhotoSet\n"+
                                    "we recommend at least "+(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardUsd)+" USD"
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("pEUR")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardEur))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                    Toast.makeText(getApplicationContext(),
                            "You offer too low reward for this PhotoSet\n"+
                                    "we recommend at least "+(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardEur)+" EUR"
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                // For BTC, LTC and ETH the suggested amount in the message goes through
                // controller.formatAmount, while the vTok, USD and EUR messages print the raw
                // product.
                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("BTC")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardBtc))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                    Toast.makeText(getApplicationContext(),
                            "You offer too low reward for this PhotoSet\n"+
                                    "we recommend at least "+controller.formatAmount(String.valueOf(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardBtc), "BTC","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("LTC")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardLtc))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                    Toast.makeText(getApplicationContext(),
                            "You offer too low reward for this PhotoSet\n"+
                                    "we recommend at least "+controller.formatAmount(String.valueOf(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardLtc), "LTC","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.prodType.equals("PhotoSet")
                        && controller.pendingRequest.taskOfferUnits.equals("ETH")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < (Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardEth))  )
                { controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < MIN * numPhotos !!! ");
                    Toast.makeText(getApplicationContext(),
                            "You offer too low reward for this PhotoSet\n"+
                                    "we recommend at least "+controller.formatAmount(String.valueOf(Integer.parseInt(controller.pendingRequest.taskPhsetNumPh)*controller.appConfig.minPhotoRewardEth), "ETH","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                // General minimum per unit, applied to every product type after the PhotoSet
                // checks; an offer exactly at the minimum passes because the test is a strict
                // less-than.
                if ( controller.pendingRequest.taskOfferUnits.equals("vTok")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardVTok)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min vTok");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardVTok),"vTok","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.taskOfferUnits.equals("pUSD")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardUsd)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min PPal");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardUsd),"pUSD","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.taskOfferUnits.equals("pEUR")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardEur)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min PPal");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardEur),"pEUR","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.taskOfferUnits.equals("BTC")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardBtc)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min BTC");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardBtc),"BTC","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.taskOfferUnits.equals("LTC")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardLtc)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min LTC");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardLtc),"LTC","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                if ( controller.pendingRequest.taskOfferUnits.equals("ETH")
                        && (Float.parseFloat(controller.pendingRequest.taskOffer) < controller.appConfig.minRewardEth)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer < min ETH");
                    Toast.makeText(getApplicationContext(), "A reward must be above "+controller.formatAmount(String.valueOf(controller.appConfig.minRewardEth),"ETH","0", true)
                            , Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                // vTok are whole tokens.
                if ( controller.pendingRequest.taskOfferUnits.equals("vTok")
                        && !controller.pendingRequest.taskOffer.matches("[0-9]+")  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer vTok not whole");
                    Toast.makeText(getApplicationContext(), "Tokens offered must be a whole number", Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                // This must stay after the whole-number check above: Integer.parseInt would throw
                // on a value such as 12.5, which passes the Float-based minimum checks. An offer
                // equal to the balance passes; with a balance of 100, an offer of 100 is accepted
                // and 101 refused.
                if ( controller.pendingRequest.taskOfferUnits.equals("vTok")
                        && (Integer.parseInt(controller.pendingRequest.taskOffer) > controller.dbUser.balance)  )
                {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: offer VP > balance vTok");
                    Toast.makeText(getApplicationContext(), "Tokens offered must be < "+controller.dbUser.balance+" (Your TOKENS)", Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }


	            // 2. check Date constraints
                try {
                    // Both bounds are parsed back from the UTC strings built above. after() is
                    // false for equal times, so a start equal to the due time passes; a
                    // ParseException is only logged and the window check below still runs.
                    Date dateMin = deviceInfo.utcDateFormat.parse(controller.pendingRequest.taskDateMin);
                    Date dateMax = deviceInfo.utcDateFormat.parse(controller.pendingRequest.taskDateMax);
                    if (dateMin.after(dateMax)) {
                        controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: D1 > D2");
                        Toast.makeText(getApplicationContext(), "Due Time must be later than Start Time", Toast.LENGTH_LONG).show();
                        controller.pendingRequest = null;
                        return;
                    }
                    controller.logMessage(9,TAG, " --- dates parsed OK");
                } catch (ParseException e) {
                    controller.logMessage(5,TAG, " --- Exception: "+e.getMessage());
                }

                // check #1: if date2 < now => revert

                boolean notOkDate = controller.checkDateWindow(controller.convertUtcToLocal(controller.pendingRequest.taskDateMin), controller.convertUtcToLocal(controller.pendingRequest.taskDateMax),3);
                // Both bounds are converted with convertUtcToLocal before checkDateWindow, which is
                // given 3 here. A true result rejects the request with the "later than NOW"
                // message.
                if (notOkDate) {
                    controller.logMessage(9,TAG, " --- GO_BACK_TO_CORRECT: D2 < now");
                    Toast.makeText(getApplicationContext(), "Due Time must be later than NOW", Toast.LENGTH_LONG).show();
                    controller.pendingRequest = null;
                    return;
                }

                // Request parameters construction complete

                controller.markerMine.remove();
                // After this a new markerMine must exist before the form is opened in mode 300
                // again, since fillNewRequ reads its position without a null check.
                controller.markerMine = null;

                // The new task reaches the caller through controller.pendingRequest; on this path
                // resultIntent carries only "mode".
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }});
        controller.logMessage(7,TAG, " --- END");
    }



    /**
     * Fills the form read-only from controller.currentRequest, then takes one branch of an
     * if/else-if chain; the first matching condition wins, so a task that fits two branches gets
     * the earlier one. Each branch sets the status text and colour, chooses which buttons show and
     * installs listeners that set the result and finish. currentRequest must be set, with non-null
     * units, product type, owner id, state, coordinates, dates and prodPublic, since all are
     * dereferenced unguarded.
     */
    void showExistingRequ() {
        final String TAG = this.toString()+" svsRequForm_ViewExistingRequ(): ";
        controller.logMessage(7,TAG, " --- START");

        setTitle("CamerLender: View Task");

        // status colors
        final int grBlue    = Color.rgb( 51, 153, 255);
        // Colours for the status text only; each branch picks one, with Color.GRAY used for the
        // expired, same-device and no-action cases.
        final int grViol    = Color.rgb(255,   0, 127);
        final int grIndigo  = Color.rgb( 76,   0, 153);
        final int grGreen    = Color.rgb(  0, 204,   0);
        final int grDarkGreen = Color.rgb( 0, 102,   0);
        final int grGray1   = Color.rgb(  0, 102, 102);
        final int grGray2   = Color.rgb(  0, 153, 153);
        final int grOrange  = Color.rgb(255, 128,   0);

        // Let's fill / show / hide / enable / disable / clickabe/ non-clickable

        button_Okay.setText("");            // OK button may have a dynamic text
        // The status text is shown for every branch, and each branch that keeps button_Okay
        // visible gives it its own text and listener.
        textView_top_STATUS.setVisibility(View.VISIBLE);

        editText_State.setVisibility(View.VISIBLE);
        editText_StateT.setVisibility(View.VISIBLE);
        editText_TaskOwner.setVisibility(View.VISIBLE);
        editText_TaskOwnerT.setVisibility(View.VISIBLE);
        editText_TaskWorker.setVisibility(View.VISIBLE);
        editText_TaskWorkerT.setVisibility(View.VISIBLE);


        // vTok tasks show the bonus; other units show the worker's pay address instead, where both
        // null and the text "null" display as an empty box.
        if (controller.currentRequest.taskOfferUnits.equals("vTok")) {
            editText_Bonus.setVisibility(View.VISIBLE);
            editText_BonusT.setVisibility(View.VISIBLE);
            editText_TaskPayAddr.setVisibility(View.GONE);
            editText_TaskPayAddrT.setVisibility(View.GONE);
        } else {
            editText_Bonus.setVisibility(View.GONE);
            editText_BonusT.setVisibility(View.GONE);
            editText_TaskPayAddr.setVisibility(View.VISIBLE);
            editText_TaskPayAddrT.setVisibility(View.VISIBLE);
            editText_TaskPayAddr.setText((((controller.currentRequest.prodWorkerPayAddr == null) || (controller.currentRequest.prodWorkerPayAddr.equals("null")) ) ? "" : controller.currentRequest.prodWorkerPayAddr));
        }


        // The photo-count spinner is set to the stored count minus 3, so a count of 3 selects
        // position 0 and a count of 5 selects position 2.
        if (controller.currentRequest.prodType.equals("PhotoSet")) {
            editText_DirectionT.setVisibility(View.GONE);
            spinner_Direction.setVisibility(View.GONE);
            editText_PhotoSet_numPh.setVisibility(View.VISIBLE);
            spinner_PhotoSet_numPh.setVisibility(View.VISIBLE);
            spinner_PhotoSet_numPh.setSelection(Integer.parseInt(controller.currentRequest.taskPhsetNumPh) - 3);
        } else {
            editText_DirectionT.setVisibility(View.VISIBLE);
            spinner_Direction.setVisibility(View.VISIBLE);
            editText_PhotoSet_numPh.setVisibility(View.GONE);
            spinner_PhotoSet_numPh.setVisibility(View.GONE);
        }

        // No DateField or TimeField is built on this path, so these boxes get no picker; turning
        // off click and focus leaves them display-only.
        editText_D1.setClickable(false);
        editText_D2.setClickable(false);
        editText_T1.setClickable(false);
        editText_T2.setClickable(false);
        editText_D1.setFocusable(false);
        editText_D2.setFocusable(false);
        editText_T1.setFocusable(false);
        editText_T2.setFocusable(false);

        editText_Bonus.setClickable(false);
        editText_TaskOwner.setClickable(false);
        editText_TaskWorker.setClickable(false);
        editText_State.setClickable(false);
        editText_TaskOffer.setClickable(false);
        editText_Comments.setClickable(false);

        editText_Bonus.setFocusable(false);
        editText_State.setFocusable(false);
        editText_TaskOwner.setFocusable(false);
        editText_TaskWorker.setFocusable(false);
        editText_TaskOffer.setFocusable(false);
        editText_Comments.setFocusable(false);

        // Spinners are both disabled and made non-clickable so no selection can change while a
        // task is viewed.
        spinner_RequCateg.setEnabled(false);
        spinner_TaskUnits.setEnabled(false);
        spinner_TaskSvet.setEnabled(false);
        spinner_ProdOrient.setEnabled(false);
        spinner_ProdPub.setEnabled(false);
        spinner_ProdType.setEnabled(false);
        spinner_Proximity.setEnabled(false);
        spinner_Direction.setEnabled(false);

        spinner_RequCateg.setClickable(false);
        spinner_TaskUnits.setClickable(false);
        spinner_TaskSvet.setClickable(false);
        spinner_ProdOrient.setClickable(false);
        spinner_ProdPub.setClickable(false);
        spinner_ProdType.setClickable(false);
        spinner_Proximity.setClickable(false);
        spinner_Direction.setClickable(false);

        controller.logMessage(9,TAG, " --- RequCateg = " + controller.currentRequest.requestCategory);
        controller.logMessage(9,TAG, " --- TaskOffer = " + controller.currentRequest.taskOffer);
        controller.logMessage(9,TAG, " --- TaskUnits = " + controller.currentRequest.taskOfferUnits);
        controller.logMessage(9,TAG, " --- TaskSve = " + controller.currentRequest.taskSvet);
        controller.logMessage(9,TAG, " --- TaskOri = " + controller.currentRequest.taskOrientation);
        controller.logMessage(9,TAG, " --- ProdPub = " + controller.currentRequest.prodPublic);
        controller.logMessage(9,TAG, " --- ProdTyp = " + controller.currentRequest.prodType);
        controller.logMessage(9,TAG, " --- d1_UTC  = " + controller.currentRequest.taskDateMin);
        controller.logMessage(9,TAG, " --- d2_UTC  = " + controller.currentRequest.taskDateMax);
        controller.logMessage(9,TAG, " --- Proxim  = " + controller.currentRequest.taskProximity);
        controller.logMessage(9,TAG, " --- Direct  = " + controller.currentRequest.taskDirection);
        controller.logMessage(9,TAG, " --- Suggest = " + controller.currentRequest.taskComment);

        // The stored coordinates are strings and are parsed here for display; they are parsed
        // again below for the distance.
        editText_Lati.setText(String.format("%.8f", Double.parseDouble(controller.currentRequest.taskLat)));
        editText_Long.setText(String.format("%.8f", Double.parseDouble(controller.currentRequest.taskLon)));
        editText_Comments.setText(controller.currentRequest.taskComment);
        editText_State.setText(controller.currentRequest.requestState);
        // The owner, and the worker below, are shown only as "YOU" or "other user", never as ids.
        editText_TaskOwner.setText(controller.currentRequest.userId.equals(controller.dbUser.id) ? "YOU" : "other user");
        editText_Bonus.setText(controller.currentRequest.taskBonus);
        // vTok offers are shown as stored; other units go through controller.formatAmount together
        // with the bonus.
        editText_TaskOffer.setText(controller.currentRequest.taskOfferUnits.equals("vTok") ? controller.currentRequest.taskOffer : controller.formatAmount(controller.currentRequest.taskOffer, controller.currentRequest.taskOfferUnits, controller.currentRequest.taskBonus, false));
        // A worker id that is null, the text "null" or empty shows as an empty box.
        editText_TaskWorker.setText( ((controller.currentRequest.prodWorkerId == null || controller.currentRequest.prodWorkerId.equals("null") || controller.currentRequest.prodWorkerId.equals("")) ? "" : (controller.currentRequest.prodWorkerId.equals(controller.dbUser.id) ? "YOU" : "other user")));
        // Relies on convertUtcToLocal returning at least 16 characters shaped like
        // yyyy-MM-ddTHH:mm:ss: characters 0 to 9 give the date and 11 to 15 the HH:mm time,
        // skipping the T.
        editText_D1.setText(controller.convertUtcToLocal(controller.currentRequest.taskDateMin).substring(0,10));
        editText_T1.setText(controller.convertUtcToLocal(controller.currentRequest.taskDateMin).substring(11,16));
        editText_D2.setText(controller.convertUtcToLocal(controller.currentRequest.taskDateMax).substring(0,10));
        editText_T2.setText(controller.convertUtcToLocal(controller.currentRequest.taskDateMax).substring(11,16));
        // Any prodPublic other than "1" selects position 0.
        spinner_ProdPub.setSelection((controller.currentRequest.prodPublic.equals("1") ? 1 : 0 ));
        // Each stored string must equal a spinner entry exactly; ArrayAdapter.getPosition returns
        // -1 when none matches.
        spinner_ProdType.setSelection(((ArrayAdapter<String>) spinner_ProdType.getAdapter()).getPosition(controller.currentRequest.prodType));
        spinner_Proximity.setSelection(((ArrayAdapter<String>) spinner_Proximity.getAdapter()).getPosition(controller.currentRequest.taskProximity));
        spinner_Direction.setSelection(((ArrayAdapter<String>) spinner_Direction.getAdapter()).getPosition(controller.currentRequest.taskDirection));
        spinner_ProdOrient.setSelection(((ArrayAdapter<String>) spinner_ProdOrient.getAdapter()).getPosition(controller.currentRequest.taskOrientation));
        spinner_TaskSvet.setSelection(((ArrayAdapter<String>) spinner_TaskSvet.getAdapter()).getPosition(controller.currentRequest.taskSvet));

        // The key arrays map stored keys back to spinner positions, the reverse of the lookup done
        // on submit; indexOf gives -1 for an unknown key.
        spinner_TaskUnits.setSelection(Arrays.asList(unitKeys).indexOf(controller.currentRequest.taskOfferUnits));
        spinner_RequCateg.setSelection(Arrays.asList(categoryKeys).indexOf(controller.currentRequest.requestCategory));


        // Takeable means a user other than the owner, with the task either pending or locked by
        // this user. A task locked by someone else ends in the final no-action branch, and the
        // owner's own pending task goes to the share-or-delete branch.
        if (   !controller.currentRequest.userId.equals(controller.dbUser.id)                                                                 // Not me Owner
                && ( controller.currentRequest.requestState.equals("pending")                                                                       // Is PENDING
                || ( controller.currentRequest.requestStateBy.equals(controller.dbUser.id) && controller.currentRequest.requestState.equals("locked") )      // Locked && Locker is me
            )  ) {

            controller.logMessage(9,TAG, " --- IF showExistingRequ / TAKEable");

            controller.changeState(TAG, 4300);     // TAKEABLE region entered

            controller.logMessage(9,TAG, " --- gps.Lat  = " + deviceInfo.latLng.latitude);
            controller.logMessage(9,TAG, " --- gps.Lon  = " + deviceInfo.latLng.longitude);
            controller.logMessage(9,TAG, " --- task.Lat = " + controller.currentRequest.taskLat);
            controller.logMessage(9,TAG, " --- task.Lon = " + controller.currentRequest.taskLon);
            // Distance from deviceInfo.latLng to the task, both as whole metres and as kilometres
            // rounded to the nearest whole number.
            int dist = AppGlobals.GeoDistance.distanceMeters(deviceInfo.latLng.latitude, deviceInfo.latLng.longitude, Double.parseDouble(controller.currentRequest.taskLat), Double.parseDouble(controller.currentRequest.taskLon));
            long distKm = Math.round(AppGlobals.GeoDistance.haversineKm(deviceInfo.latLng.latitude, deviceInfo.latLng.longitude, Double.parseDouble(controller.currentRequest.taskLat), Double.parseDouble(controller.currentRequest.taskLon)));
            // The distance in metres is also stored in controller.requestDistance.
            controller.requestDistance = dist;
            String s_distance = dist + " m";
            // Above 1000 m the text switches to the rounded kilometres: exactly 1000 stays "1000
            // m", while a haversine result of 1.4 km shows "1 Km" and 1.6 km shows "2 Km".
            if (dist > 1000 )	{ s_distance = distKm +" Km"; }
            controller.logMessage(9,TAG, " --- real.DISTANCE = " + s_distance);


            controller.logMessage(9, TAG, " --- task.PROXIM1  = " + controller.currentRequest.taskProximity);
            // it==Null => make it 500
            if ((controller.currentRequest.taskProximity == null) || (controller.currentRequest.taskProximity.isEmpty()) || (controller.currentRequest.taskProximity.equals(null)) || (controller.currentRequest.taskProximity.equals("null"))) {
                // The default is written back into currentRequest, so later code reading
                // taskProximity, including the distance test below, sees "500".
                controller.currentRequest.taskProximity = "500";
            }
            controller.logMessage(9, TAG, " --- task.PROXIM2  = " + controller.currentRequest.taskProximity);


            // Both calls take the same local bounds and differ only in the code passed; dt_is_now
            // is tested first, and only when it is false does dt_too_early separate a window not
            // yet open from an expired one.
            boolean dt_too_early    = controller.checkDateWindow(controller.convertUtcToLocal(controller.currentRequest.taskDateMin), controller.convertUtcToLocal(controller.currentRequest.taskDateMax), 1);
            boolean dt_is_now      = controller.checkDateWindow(controller.convertUtcToLocal(controller.currentRequest.taskDateMin), controller.convertUtcToLocal(controller.currentRequest.taskDateMax), 2);
            controller.logMessage(9, TAG, " --- dt_too_early = "+dt_too_early);
            controller.logMessage(9, TAG, " --- dt_is_now    = "+dt_is_now);


            if (dt_is_now) {                                        // Date_now is ok
                controller.logMessage(9, TAG, " --- NOW is OK time !");
                // Proximity is parsed as an int and compared with dist in metres by a strict
                // greater-than: with proximity 500, a distance of 500 m may take the task and 501
                // m may not.
                if (dist > Integer.parseInt(controller.currentRequest.taskProximity)) {                          // Distance is not ok
                    controller.logMessage(9, TAG, " --- TOO FAR !");
                    controller.changeState(TAG, 4330);         // NOT close enough
                    textView_top_STATUS.setText(" You are " + s_distance + " away from task location\n Come CLOSER to take this task");
                    textView_top_STATUS.setTextColor(grDarkGreen);
                    button_Okay.setText("Come CLOSER");         // Close button text
                    // Like every cancelling button in this method, it returns RESULT_CANCELED with
                    // resultIntent, which holds only "mode" on these paths, and calls changeState
                    // with 250 before finishing.
                    button_Okay.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            controller.logMessage(9, TAG, " --- OK=CANELLED / too_far");
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            controller.changeState(TAG, 250);
                            finish();
                        }
                    });


                } else {                                     // Distance is ok
                    // Being close enough is not sufficient: a task whose stored userAndroidId
                    // equals this device's androidId cannot be taken, even from a different
                    // account on the same device.
                    if (controller.currentRequest.userAndroidId.equals(deviceInfo.androidId)) {   // dist is ok, but same owner android device
                        controller.logMessage(9, TAG, " --- dist is OK, but same ANDRO_ID !");
                        textView_top_STATUS.setText(" You may NOT take this task...\n Mobile device is of the Task Owner");
                        textView_top_STATUS.setTextColor(Color.GRAY);
                        button_Okay.setText("The same mobile device");
                        button_Okay.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                controller.logMessage(9, TAG, " --- OK=CANELLED / same_owner");
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                controller.changeState(TAG, 250);
                                finish();
                            }
                        });
                    } else {
                        controller.logMessage(9, TAG, " --- dist OK, CAN TAKE this task ************ DEBUG123 **********");
                        controller.changeState(TAG, 4340);             // Dist is OK

                        textView_top_STATUS.setText(" You MAY TAKE this task HERE & NOW!");
                        textView_top_STATUS.setTextColor(grGreen);

                        // "action" is added only once the task is known to be takeable, so the
                        // cancelling branches return no action.
                        resultIntent.putExtra("action", "Take Task");
                        button_Okay.setText("Take this Task");
                        button_Okay.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                controller.logMessage(9, TAG, " --- TAKE clicked");

                                controller.logMessage(9, TAG, " --- myCurrMap_RequObj rid = " + controller.currentRequest.requestId);
                                // The form does not change the task itself; it only reports
                                // RESULT_OK and the "Take Task" action to the caller.
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    }// endif Dist is OK
                }   // endif dist
            } else {                                        // Date_now is not ok
                // Outside the window, dt_too_early decides between waiting and expiry; anything
                // not too early is treated as expired.
                if (dt_too_early) {
                    // 2. too early ---
                    controller.logMessage(9, TAG, " --- TOO EARLY !");
                    controller.changeState(TAG, 4310);
                    textView_top_STATUS.setText(" You MAY TAKE this task LATER\n It is too early now!");
                    textView_top_STATUS.setTextColor(grDarkGreen);

                    button_Okay.setText("Come LATER");
                    button_Okay.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            controller.logMessage(9, TAG, " --- OK=CANELLED / too_early");
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            controller.changeState(TAG, 250);
                            finish();
                        }
                    });


                } else {
                    // 3. too late ---
                    controller.logMessage(9, TAG, " --- TOO LATE !");
                    controller.changeState(TAG, 4320);
                    textView_top_STATUS.setText(" You may NOT take this task...\n The task has EXPIRED!");
                    textView_top_STATUS.setTextColor(Color.GRAY);
                    button_Okay.setText("I am LATE");
                    button_Okay.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            controller.logMessage(9, TAG, " --- OK=CANELLED  too_late");
                            setResult(Activity.RESULT_CANCELED, resultIntent);
                            controller.changeState(TAG, 250);
                            finish();
                        }
                    });
                }       // endif too early
            }           // endif too late
            controller.logMessage(9, TAG, " --- Takeable: after all IF");
        }
        else if ( (controller.currentRequest.requestState.equals("uploaded") || controller.currentRequest.requestState.equals("delivered"))  &&
                controller.currentRequest.prodWorkerId!=null &&  controller.currentRequest.prodWorkerId.equals(controller.dbUser.id)) {

            // To UPLOAD SEEN BY WORKER ----------
            controller.logMessage(9, TAG, " --- IF showExistingRequ / UPLOADED seen by worker");
            // Reached by the worker of an uploaded or delivered task. It is tested before the
            // owner's uploaded branch, so a user who is both owner and worker lands here; it calls
            // no changeState on entry, only its OK button does, with 250.
            textView_top_STATUS.setText(" Task served by YOU\n Please wait for acceptance");
            textView_top_STATUS.setTextColor(grGreen);

            button_Cancel.setVisibility(View.GONE);
            button_Create.setVisibility(View.GONE);
            button_Okay.setVisibility(View.VISIBLE);
            button_Okay.setText("OK");
            button_Okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- OK = nothing");
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    controller.changeState(TAG, 250);
                    finish();
                }
            });
        } else if ( (controller.currentRequest.userId.equals(controller.dbUser.id)) && (controller.currentRequest.requestState.equals("uploaded") || controller.currentRequest.requestState.equals("delivered")) ) {
            // TO UPLOAD OWNER_SEEN_UPLOADED
            controller.logMessage(9, TAG, " --- IF showExistingRequ / Uploaded / seen by owner / to Acc Rej");
            // The owner of an uploaded or delivered task gets the accept-or-reject action; the
            // form itself only returns RESULT_OK with that action.
            controller.changeState(TAG, 4200);

            textView_top_STATUS.setText(" Media delivered on YOUR request!\n Please review it: ACCEPT or REJECT");
            textView_top_STATUS.setTextColor(grBlue);

            resultIntent.putExtra("action", "Accept/Reject Media");

            button_Cancel.setVisibility(View.GONE);
            button_Create.setVisibility(View.GONE);
            button_Okay.setVisibility(View.VISIBLE);
            button_Okay.setText("Review: Accept / Reject");
            button_Okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9, TAG, " --- REVIEW/ACCEPT clicked");
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else if ((controller.currentRequest.userId.equals(controller.dbUser.id)) && controller.currentRequest.requestState.equals("accepted")) {
            // TO PAY, seen by Owner
            controller.logMessage(9,TAG, " --- IF showExistingRequ / Accepted seen by owner / to PAY reward");
            // The owner of an accepted task gets the "Pay Reward" action; the button is labelled
            // as copying the reward address, but this form only returns RESULT_OK with that action
            // and copies nothing itself.
            textView_top_STATUS.setText(" You have accepted your Media\n Now please PAY the REWARD to worker!");
            textView_top_STATUS.setTextColor(grOrange);     // Accepted but not yet paid

            resultIntent.putExtra("action", "Pay Reward");

            button_Cancel.setVisibility(View.GONE);
            button_Create.setVisibility(View.GONE);
            button_Okay.setVisibility(View.VISIBLE);
            button_Okay.setText("Copy Reward Address");         // this is PAY button text
            button_Okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- COPY REWARD ADDR clicked");
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else if ( (controller.currentRequest.userId.equals(controller.dbUser.id)) && controller.currentRequest.requestState.equals("pending") ) {
            // OWNER sees his PENDING task

            controller.logMessage(9,TAG, " --- IF showExistingRequ / OWNER sees his PENDING: may SHARE or DELETE");
            // Owner of a pending task: button_Cancel and button_Create are relabelled Share and
            // Delete, and each adds its own "action" only when pressed, so the returned intent
            // holds just the one chosen.
            textView_top_STATUS.setText(" It's YOUR task still PENDING\n You may SHARE or DELETE it");
            textView_top_STATUS.setTextColor(grIndigo);

            // we make cancel & create buttons visible & set their listeners
            button_Cancel.setVisibility(View.VISIBLE);
            button_Create.setVisibility(View.VISIBLE);
            button_Okay.setVisibility(View.GONE);
            button_Detailed.setVisibility(View.GONE);
            button_Delete.setVisibility(View.GONE);
            textView_bottom_spacer_Detailed.setVisibility(View.GONE);
            textView_bottom_spacer_Delete.setVisibility(View.GONE);

            button_Cancel.setText("Share Task");
            button_Cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- SHARE clicked");
                    resultIntent.putExtra("action", "Share Task");
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
            button_Create.setText("Delete Task");
            button_Create.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- REMOVE clicked");
                    resultIntent.putExtra("action", "Delete Task");
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });


        } else if ( (controller.currentRequest.requestState.equals("accepted")) && controller.currentRequest.prodWorkerId!=null &&  controller.currentRequest.prodWorkerId.equals(controller.dbUser.id) ) {
            // ACCEPTED seen by worker / to confirm reward receival
            controller.logMessage(9,TAG, " --- Accepted seen by Worker / to confirm reward received");

            // The worker confirms payment. The two buttons return different intent objects;
            // "Reward Pending" comes back as RESULT_CANCELED but, unlike the other cancels, with
            // an action, so the caller can tell it from a plain back-out by that extra.
            textView_top_STATUS.setVisibility(View.VISIBLE);
            textView_top_STATUS.setTextColor(grOrange);     // Accepted but not yet paid
            textView_top_STATUS.setText(" Task served by YOU\n Please confirm REWARD receival!");

            // we make cancel & create buttons visible & set their listeners
            button_Cancel.setVisibility(View.VISIBLE);
            button_Create.setVisibility(View.VISIBLE);
            button_Okay.setVisibility(View.GONE);

            button_Cancel.setText("Reward still pending");
            button_Create.setText("Reward received");
            rewardPendingIntent.putExtra("action", "Reward Pending");
            rewardReceivedIntent.putExtra("action", "Reward Received");

            button_Cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- clicked REWARD not received");
                    setResult(Activity.RESULT_CANCELED, rewardPendingIntent);
                    finish();
                }
            });
            button_Create.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- clicked confirm REWARD arrived");

                    setResult(Activity.RESULT_OK, rewardReceivedIntent);
                    finish();
                }
            });
        } else if (( (controller.currentRequest.requestState.equals("rewarded"))  ||  (controller.currentRequest.requestState.equals("closed")) )
                && (controller.currentRequest.prodFile!=null) && !(controller.currentRequest.prodFile.equals("")) && !(controller.currentRequest.prodFile.equals("null"))
                && (controller.currentRequest.prodPublic.equals("1") || controller.currentRequest.userId.equals(controller.dbUser.id)) ) {
            // --- region PUBLIC entered
            controller.logMessage(9,TAG, " --- IF showExistingRequ / REWARDED / Pub Viewable");
            // Viewable media needs state rewarded or closed, a prodFile that is not null, empty or
            // "null", and either a public task or the current user as owner. A non-owner of a
            // private task, even its worker, ends in the final branch.
            controller.logMessage(9,TAG, " --- IF showExistingRequ / REWARDED / Pub Viewable:  st="+controller.currentRequest.requestState+" fi="+controller.currentRequest.prodFile+" pu="+controller.currentRequest.prodPublic );
            // state must be rewarded or closed & prodFile must exist
            controller.changeState(TAG, 4100);

            // Owner and non-owner see the same text in different colours.
            textView_top_STATUS.setText(" You MAY VIEW this media!");
            if (controller.currentRequest.userId.equals(controller.dbUser.id)) {         //I am Owner
                textView_top_STATUS.setTextColor(grIndigo);
            } else {                                                                    // I am not Owner
                textView_top_STATUS.setTextColor(grViol);
            }

            // Set before the listener is installed so the extra is already present when the button
            // returns RESULT_OK.
            resultIntent.putExtra("action", "View Public Media");

            button_Okay.setText("View Media");     // this is VIEW button.
            button_Okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- VIEW Media clicked");
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            });
        } else {
            // FINAL else: region FORBIDDEN
            controller.logMessage(9, TAG, " --- MAY_DO_NOTHING: prod_file=" + controller.currentRequest.prodFile);
            // Every case not matched above ends here. The stored media file is only resolved
            // against deviceInfo.mediaDir and its exists and canWrite results logged; nothing on
            // this path reads or changes the file, and the OK button simply cancels.
            if (controller.currentRequest.prodFile!=null) {

                File mediaFile = new File(deviceInfo.mediaDir.getPath(), controller.currentRequest.prodFile);
                controller.logMessage(9, TAG, " --- 201 file:     " + mediaFile.toString());
                controller.logMessage(9, TAG, " --- 202 exists:   " + mediaFile.exists());
                controller.logMessage(9, TAG, " --- 203 canWrite: " + mediaFile.canWrite());
            }


            // region entered INACTIVE
            textView_top_STATUS.setText(" You may NOT do anything on this task...");
            textView_top_STATUS.setTextColor(Color.GRAY);

            button_Cancel.setVisibility(View.GONE);
            button_Create.setVisibility(View.GONE);
            button_Okay.setVisibility(View.VISIBLE);

            button_Okay.setText("OK");
            button_Okay.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    controller.logMessage(9,TAG, " --- OK=CANELLED / no_action");
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    controller.changeState(TAG, 250);
                    finish();
                }
            });
        }                   // end else region INACTIVE
        controller.logMessage(7,TAG, " --- END");
    }








    // -----------------------------------------------------------------------------------

    class DateField implements DatePickerDialog.OnDateSetListener,
            View.OnClickListener {
        /**
         * DateField ties a DatePickerDialog to one EditText: clicking the box opens the picker,
         * and onDateSet writes the choice as yyyy-MM-dd into both text and the box, which is what
         * getText later returns.
         */
        private Calendar calendar;
        private EditText editText;
        private Context context;
        /**
         * Always replaced in the constructor with the box's text, so this initializer never
         * reaches getText.
         */
        private String text = "2016-12-31";

        DateField(Context context, EditText _editText) {
            this.context = context;
            calendar = Calendar.getInstance();
            editText = _editText;
            editText.setOnClickListener(this);
            // Copied once here; afterwards onDateSet is the only code that updates text.
            text = editText.getText().toString();
        }

        public String getText() { return text; }

        @Override
        public void onClick(View v) {
            // The dialog opens on calendar's date, which starts at the current time rather than
            // the box's text, so the first picker shows today and later ones show the last pick.
            new DatePickerDialog(context,
                    this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
            ).show();
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker reports months from 0, the same base Calendar.MONTH uses, so the value is
            // set unchanged: picking the third month delivers 2 and formats as "03".
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            text = formatter.format(calendar.getTime());
            controller.logMessage(9,this.toString()+" onDateSet(): ", " - "+text);
            editText.setText(text);
        }
    }

    class TimeField implements TimePickerDialog.OnTimeSetListener,
            View.OnClickListener {
        /**
         * TimeField does the same for a TimePickerDialog, keeping HH:mm text; its calendar also
         * starts at the current time, so the first picker shows the present time rather than the
         * box's starting text.
         */
        private Calendar calendar;
        private EditText editText;
        private Context context;
        /**
         * Replaced in the constructor with the box's text, so the form's "00:00" and "23:59"
         * defaults, not this value, are what getText returns first.
         */
        private String text = "23:59";

        TimeField(Context context, EditText _editText) {
            this.context = context;
            calendar = Calendar.getInstance();
            editText = _editText;
            editText.setOnClickListener(this);
            text = editText.getText().toString();
        }

        public String getText() { return text; }

        @Override
        public void onClick(View v) {
            // true selects the 24-hour layout, matching the HH:mm format written by onTimeSet.
            new TimePickerDialog(context,
                    this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    true
            ).show();
        }

        @Override
        public void onTimeSet(TimePicker view, int hours, int mins) {
            // Example: hours 7 and mins 5 format as "07:05"; only hour and minute are set, while
            // the date part of calendar stays as it was and is not printed.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.US);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, mins);
            text = formatter.format(calendar.getTime());
            controller.logMessage(9,this.toString()+" onDateSet(): ", " - "+text);
            editText.setText(text);
        }
    }
}
