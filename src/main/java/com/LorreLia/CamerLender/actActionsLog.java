/*
 * Builds a two-column history screen from the shared activity log. For each entry of a handled
 * action it adds a left row with the local time and, where the entry has coordinates, its
 * latitude, longitude and place name. It adds a matching right row with the amount spent, earned,
 * refunded, awarded or bought, coloured by kind. While building the rows it sums vTok and pUSD,
 * pEUR, BTC, LTC and ETH, then appends blocks of totals. TwoTextsAdapter renders each pair as
 * HTML. The screen is held in portrait while in front and is finished when stopped or when
 * restored from saved state.
 */
package com.LorreLia.CamerLender;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class actActionsLog extends AppCompatActivity {
    AppGlobals controller = AppGlobals.getInstance();
    DeviceState deviceInfo = DeviceState.getInstance();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final String tag = toString() + " onCreate(): ";
        AppGlobals.logMessage(7, tag,  " --- START: size = " + controller.activityLogs.size());

        super.onCreate(savedInstanceState);

        // A non-null bundle means the system recreated the activity. This screen closes instead of
        // rebuilding, in line with onStop, which finishes it whenever it leaves the screen.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.layout_actactionslog);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // mode is only logged. Nothing below reads it.
        int mode = getIntent().getIntExtra("mode", -1);
        AppGlobals.logMessage(9, tag,  " --- mode = " + mode);

        this.setTitle("CamerLender: User History");

        // With no log entries the list gets no adapter and stays empty, and only the button setup
        // below runs.
        if (controller.activityLogs != null && controller.activityLogs.size()>0) {

            ListView listView_ActLog = (ListView) findViewById(R.id.listView_ActLog);

            final List<String> leftListText = new ArrayList<String>();
            final List<String> rightListText = new ArrayList<String>();

            // Running totals filled by the loop. The other currencies are float sums, while the
            // vTok counts are ints parsed with Integer.parseInt, which throws
            // NumberFormatException on non-integer text.
            float usdEarned = 0;
            float usdSpent = 0;
            float eurEarned = 0;
            float eurSpent = 0;
            float btcEarned = 0;
            float btcSpent = 0;
            float ltcEarned = 0;
            float ltcSpent = 0;
            float ethEarned = 0;
            float ethSpent = 0;
            int vtokEarned = 0;
            int vtokSpent = 0;
            int vtokRefunded = 0;
            int vtokPurchased = 0;
            int vtokAvailable = 0;

            AppGlobals.ActivityLogEntry logEntry;
            AppGlobals.RequestEntry localRequest;
            for (int i = 0; i < controller.activityLogs.size(); i++) {
                logEntry = controller.activityLogs.get(i);

                // Only these seven actions produce rows. Any other log entry adds nothing to
                // either column or to any total.
                if(logEntry.appAction.equals("postNewRequOk")
                        || logEntry.appAction.equals("acceptTaskMedia")
                        || logEntry.appAction.equals("workerConfirmedReward")
                        || logEntry.appAction.equals("buyTokens")
                        || logEntry.appAction.equals(controller.appConfig.promoAwardKey)
                        || logEntry.appAction.equals("expStPending_REFUND")
                        || logEntry.appAction.equals("expStDelivered2Rew")
                        ) {

                    AppGlobals.logMessage(9, tag,  " --- ActLog LOOP " + i + " ------------");

                    // Only the first 16 characters of this string are used below: indexes 0 to 9
                    // and 11 to 15, skipping index 10. A shorter result throws
                    // StringIndexOutOfBoundsException.
                    String utcDateStr = controller.convertUtcToLocal(logEntry.logDate);
                    String taskDesc = "";
                    String taskProd = "";

                    // Both coordinates count as present only if each is non-null, non-empty and
                    // not the literal text "null". Any other non-numeric text still reaches
                    // parseDouble and throws NumberFormatException.
                    boolean hasLocation = logEntry.taskLat != null && logEntry.taskLon != null
                            && !logEntry.taskLat.equals("") && ! logEntry.taskLon.equals("")
                            && !logEntry.taskLat.equals("null") && ! logEntry.taskLon.equals("null");
                    // These rows carry a location: a posted request, a vTok refund, a vTok
                    // acceptance or a non-vTok reward confirmation. The same kinds without
                    // coordinates fall to the else branch and get a date-only row.
                    if (hasLocation
                            && (logEntry.appAction.equals("postNewRequOk")
                            || ( logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("expStPending_REFUND"))
                            || ( logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("acceptTaskMedia"))
                            || ( !logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("workerConfirmedReward"))
                    )) { //entries with valid location data:

                        AppGlobals.logMessage(9, tag,  " --- ActLog LOOP " + i + " Left/1: " );
                        double tLat = Double.parseDouble(logEntry.taskLat);
                        double tLon = Double.parseDouble(logEntry.taskLon);
                        Location tLocation = new Location("");
                        tLocation.setLatitude(tLat); tLocation.setLongitude(tLon);
                        String placeName;
                        // A stored city is used if it is not empty, not "unknown" and longer than
                        // one character. Otherwise the coordinates are reverse-geocoded, falling
                        // back to "Loc. unknown".
                        if (!logEntry.taskCity.equals("") && ! logEntry.taskCity.equals("unknown") && logEntry.taskCity.length() > 1) {
                            placeName = logEntry.taskCity;
                        } else {
                            placeName = controller.reverseGeocode(tLocation, "Loc. unknown");
                        }

                        // The request lookup happens only on this branch. Rows from the else
                        // branch therefore keep empty product and state lines in the right column,
                        // as do requests that are not found.
                        localRequest = controller.myFindRequObj_4_rid(controller.allRequests, logEntry.requestId);
                        if (localRequest != null) {
                            taskDesc = localRequest.requestState;
                            taskProd = localRequest.prodType;
                        }
                        // Html.fromHtml treats the newline as plain whitespace, so the <br> tags
                        // make the line breaks. The place name is cut to at most 27 characters.
                        leftListText.add(utcDateStr.substring(0,10) + " " + utcDateStr.substring(11,16) + "\n" +
                                "<br>" + "Lat: " + String.format("%.8f", tLat) + "\n<br>" +
                                "Lon: " + String.format("%.8f", tLon) + "\n<br>" +
                                placeName.substring(0, Math.min(27, placeName.length())));

                    } else { //without valid location data:
                        // Every row added to leftListText must be matched by one in rightListText,
                        // because the adapter reads both at the same index. An entry without a
                        // location shows its date alone, and one without a right row gets none.
                        AppGlobals.logMessage(9, tag,  " --- ActLog LOOP " + i + " Left/1: " );
                        String leftText = "";
                        // Date-only rows are purchases, promo awards and entries without
                        // coordinates. The exceptions are non-vTok acceptances, non-vTok
                        // delivered-to-reward entries and vTok reward confirmations, which produce
                        // no row in either column.
                        if (logEntry.appAction.equals("buyTokens") || logEntry.appAction.equals(controller.appConfig.promoAwardKey)
                                || (!hasLocation && !(( !logEntry.taskOfferUnits.equals("vTok") && (logEntry.appAction.equals("acceptTaskMedia") || logEntry.appAction.equals("expStDelivered2Rew")))
                                        || ( logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("workerConfirmedReward"))))) {
                            leftText = utcDateStr.substring(0,10) + " " + utcDateStr.substring(11,16) + "\n<br>";
                            leftListText.add(leftText);
                        } else if (logEntry.appAction.equals("expStPending_REFUND") || (logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("expStDelivered2Rew"))) {
                            double tLat = Double.parseDouble(logEntry.taskLat);
                            double tLon = Double.parseDouble(logEntry.taskLon);
                            Location tLocation = new Location("");
                            tLocation.setLatitude(tLat); tLocation.setLongitude(tLon);
                            String placeName;
                            if (!logEntry.taskCity.equals("") && ! logEntry.taskCity.equals("unknown") && logEntry.taskCity.length() > 1) {
                                placeName = logEntry.taskCity;
                            } else {
                                placeName = controller.reverseGeocode(tLocation, "Loc. unknown");
                            }

                            leftText = utcDateStr.substring(0, 10) + " " + utcDateStr.substring(11, 16) + "\n<br>" +
                                    "Lat: " + String.format("%.8f", tLat) + "\n<br>" +
                                    "Lon: " + String.format("%.8f", tLon) + "\n<br>" +
                                    placeName.substring(0, Math.min(27, placeName.length()));

                            leftListText.add(leftText);
                        }
                    }

                    if(logEntry.appAction.equals("postNewRequOk")) { //SPENT with request
                        AppGlobals.logMessage(9, tag,  " --- POST_NEW_TASK: rid: " + logEntry.requestId);
                        // The text shows the formatted task offer. Empty units show "x" instead,
                        // and vTok shows amountSpent. The totals add amountSpent. Units outside
                        // the listed cases keep the formatted text and add to no total.
                        String amountSpentFormat = controller.formatAmount(logEntry.taskOffer, logEntry.taskOfferUnits, "0", true);
                        switch (logEntry.taskOfferUnits) {
                            case "": amountSpentFormat = "x"; break;
                            case "vTok": amountSpentFormat = logEntry.amountSpent + " vTok"; vtokSpent+=Integer.parseInt(logEntry.amountSpent); break;
                            case "pUSD": usdSpent+=Float.parseFloat(logEntry.amountSpent); break;
                            case "pEUR": eurSpent+=Float.parseFloat(logEntry.amountSpent); break;
                            case "BTC": btcSpent+=Float.parseFloat(logEntry.amountSpent); break;
                            case "LTC": ltcSpent+=Float.parseFloat(logEntry.amountSpent); break;
                            case "ETH": ethSpent+=Float.parseFloat(logEntry.amountSpent); break;
                        }
                        rightListText.add("<font color='#ff0000'>Spent: &nbsp; &nbsp; -" + amountSpentFormat + "</font>" +
                                "<br>" + taskProd + "<br>" + "<i>" + taskDesc + "</i>");

                    } else if(( logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("acceptTaskMedia")) ||
                            ( !logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("workerConfirmedReward"))
                            || (logEntry.taskOfferUnits.equals("vTok") && logEntry.appAction.equals("expStDelivered2Rew"))) { //EARNED
                        AppGlobals.logMessage(9, tag,  " --- Accepted/Rewarded_TASK:  id=" + logEntry.requestId + " st=" + logEntry.requestState + " ea=" + logEntry.amountEarned + " sp=" + logEntry.amountSpent + " of=" + logEntry.taskOffer + " un=" + logEntry.taskOfferUnits);
                        String amountOfferFormat = controller.formatAmount(logEntry.taskOffer, logEntry.taskOfferUnits, "0", true);
                        switch (logEntry.taskOfferUnits) {
                            case "": amountOfferFormat = "x"; break;
                            // The vTok total adds the reward and its bonus. For example,
                            // amountEarned 10 and bonusEarned 2 add 12, while the row text shows
                            // taskOffer. The other currencies add amountEarned only.
                            case "vTok": amountOfferFormat = logEntry.taskOffer + " vTok"; vtokEarned+=Integer.parseInt(logEntry.amountEarned) + Integer.parseInt(logEntry.bonusEarned); break;
                            case "pUSD": usdEarned+=Float.parseFloat(logEntry.amountEarned); break;
                            case "pEUR": eurEarned+=Float.parseFloat(logEntry.amountEarned); break;
                            case "BTC": btcEarned+=Float.parseFloat(logEntry.amountEarned); break;
                            case "LTC": ltcEarned+=Float.parseFloat(logEntry.amountEarned); break;
                            case "ETH": ethEarned+=Float.parseFloat(logEntry.amountEarned); break;
                        }
                        String earnedText;
                        earnedText = "Earned: &nbsp; +" + amountOfferFormat;
                        // The bonus line appears only for vTok entries with a bonus above zero.
                        if(logEntry.taskOfferUnits.equals("vTok") && Integer.parseInt(logEntry.bonusEarned)>0) {
                            earnedText += "\n<br>" + "Bonus:  &nbsp; +" + logEntry.bonusEarned + " vTok";
                        }
                        rightListText.add("<font color='#00cc00'>" + earnedText + "</font>" +
                                "<br>" + taskProd + "<br>" + "<i>" + taskDesc + "</i>");

                    } else if(logEntry.appAction.equals("expStPending_REFUND")) { //REFUND
                        AppGlobals.logMessage(9, tag,  " --- EXPIR_PENDING: rid: " + logEntry.requestId);
                        // Refunds add to the vTok total and are shown as vTok whatever the entry's
                        // units.
                        vtokRefunded+=Integer.parseInt(logEntry.amountRefund);
                        String refundText;
                        refundText = "Refunded: &nbsp; " + logEntry.amountRefund + " vTok";
                        rightListText.add("<font color='#0000ff'>" + refundText + "</font><br>" + taskProd + "<br>" + "<i>" + taskDesc + "</i>");

                    } else if(logEntry.appAction.equals(controller.appConfig.promoAwardKey)) { //PROMO BONUS EARNED
                        // A promo award shows and counts amountEarned and bonusEarned as one sum.
                        int total = Integer.parseInt(logEntry.amountEarned)+Integer.parseInt(logEntry.bonusEarned);
                        rightListText.add("<font color='#00cc00'>Promo Bonus:  &nbsp; +" + total + " vTok</font>");
                        vtokEarned+=total;

                    } else if(logEntry.appAction.equals("buyTokens")) { //PURCHASED
                        // Purchases add amountBought to the purchased total and never to the
                        // earned total.
                        vtokPurchased+=Integer.parseInt(logEntry.amountBought);
                        rightListText.add("<font color='#0000ff'>Purchased: &nbsp; " + logEntry.amountBought + " vTok</font>");
                    }


                }
            }

            //calculate remaining
            vtokAvailable = vtokPurchased - vtokSpent + vtokEarned;
            int lastEntryBalance = Integer.parseInt(controller.activityLogs.get(controller.activityLogs.size()-1).balance);

            // Each summary line is added to both lists together, blank separators included, so the
            // columns stay the same length.
            leftListText.add(" ");
            rightListText.add(" ");
            leftListText.add("<font color='#0000ff'>" +"vTok"+ ": TOTAL PURCHASED:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + " +" + vtokPurchased + "</font>");
            leftListText.add("<font color='#ff0000'>" +"vTok"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + vtokSpent +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"vTok"+ ": TOTAL SPEND REFUNDED:" + "</font>");
            rightListText.add("<font color='#0000ff'>" +" +" + vtokRefunded +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"vTok"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + vtokEarned +  "</font>");
            leftListText.add("vTok"+ ": CREDITS AVAILABLE:" );
            // This row shows the user's stored balance, not a value derived from the sums above.
            rightListText.add(" " + controller.dbUser.balance);

            leftListText.add(" ");
            rightListText.add(" ");
            // Non-vTok totals are float sums printed with Float.toString, so the number of
            // decimals varies. Each balance is earned minus spent; for example, 5.5 earned and 2.0
            // spent print 3.5.
            leftListText.add("<font color='#ff0000'>" +"USD/PPal"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + usdSpent +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"USD/PPal"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + usdEarned +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"USD/PPal"+ ": TOTAL BALANCE:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + String.valueOf(usdEarned-usdSpent) +  "</font>");

            leftListText.add(" ");
            rightListText.add(" ");
            leftListText.add("<font color='#ff0000'>" +"EUR/PPal"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + eurSpent +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"EUR/PPal"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + eurEarned +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"EUR/PPal"+ ": TOTAL BALANCE:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + String.valueOf(eurEarned-eurSpent) +  "</font>");

            leftListText.add(" ");
            rightListText.add(" ");
            leftListText.add("<font color='#ff0000'>" +"BTC"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + btcSpent +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"BTC"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + btcEarned +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"BTC"+ ": TOTAL BALANCE:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + String.valueOf(btcEarned-btcSpent) +  "</font>");

            leftListText.add(" ");
            rightListText.add(" ");
            leftListText.add("<font color='#ff0000'>" +"LTC"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + ltcSpent +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"LTC"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + ltcEarned +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"LTC"+ ": TOTAL BALANCE:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + String.valueOf(ltcEarned-ltcSpent) +  "</font>");

            leftListText.add(" ");
            rightListText.add(" ");
            leftListText.add("<font color='#ff0000'>" +"ETH"+ ": TOTAL SPENT:" + "</font>");
            rightListText.add("<font color='#ff0000'>-" + ethSpent +  "</font>");
            leftListText.add("<font color='#00cc00'>" +"ETH"+ ": TOTAL EARNED:" + "</font>");
            rightListText.add("<font color='#00cc00'> +" + ethEarned +  "</font>");
            leftListText.add("<font color='#0000ff'>" +"ETH"+ ": TOTAL BALANCE:" + "</font>");
            rightListText.add("<font color='#0000ff'>" + String.valueOf(ethEarned-ethSpent) +  "</font>");

            // The adapter keeps references to both lists, which are complete by this point.
            listView_ActLog.setAdapter(new TwoTextsAdapter(this, R.layout.layout_custom_listview_two_texts, leftListText, rightListText));
        }

        // The OK button is hidden. Its handler only logs and closes the screen.
        final android.widget.Button button_actions_OK = (android.widget.Button) findViewById(R.id.button_actions_OK);
        button_actions_OK.setVisibility(View.GONE);
        button_actions_OK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppGlobals.logMessage(9, tag,  " --- ACCEPT");
                finish();
            }
        });

        AppGlobals.logMessage(7, tag, " --- END");
    }

    /**
     * The row count comes from the left list alone. The right list must be at least as long, or
     * getView throws IndexOutOfBoundsException.
     */
    class TwoTextsAdapter extends ArrayAdapter {
        private LayoutInflater inflater;
        private List<String> leftListText;
        private List<String> rightListText;
        private int layoutResID;

        TwoTextsAdapter(Context context, int layoutResID, List<String> leftListItems, List<String> rightListItems) {
            super(context, layoutResID, leftListItems);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            leftListText = leftListItems;
            rightListText = rightListItems;
            this.layoutResID = layoutResID;
        }

        public String getLeftText (int pos) {
            return leftListText.get(pos);
        }

        @Override
        public int getCount() {
            return leftListText.size();
        }

        /**
         * The item for a position is its left-column text.
         */
        @Override
        public Object getItem(int position) {
            return getLeftText(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and ignores convertView, so no text from a previously
            // shown row carries over.
            convertView = inflater.inflate(layoutResID, null);

            TextView textViewleft = (TextView) convertView.findViewById(R.id.two_texts_left);
            textViewleft.setClickable(true);
            // The link movement method makes any <a> links in the rendered HTML tappable. Plain
            // rows display the same either way.
            textViewleft.setMovementMethod(LinkMovementMethod.getInstance());
            textViewleft.setText(Html.fromHtml(leftListText.get(pos)));

            TextView textViewright = (TextView) convertView.findViewById(R.id.two_texts_right);
            textViewright.setClickable(true);
            textViewright.setMovementMethod(LinkMovementMethod.getInstance());
            textViewright.setText(Html.fromHtml(rightListText.get(pos)));

            return convertView;
        }
    }

    /**
     * Portrait is requested in onStart, onResume and onRestart and released in onPause, onStop and
     * onDestroy, so the lock holds only while the screen is in front.
     */
    @Override
    public void onDestroy() {
        AppGlobals.logMessage(7, toString(), " --- onDestroy");
        super.onDestroy();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onPause() {
        AppGlobals.logMessage(7, toString(), " --- onPause");
        super.onPause();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void onRestart() {
        AppGlobals.logMessage(7, toString(), " --- onRestart");
        super.onRestart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onResume() {
        AppGlobals.logMessage(7, toString(), " --- onResume");
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStart() {
        AppGlobals.logMessage(7, toString(), " --- onStart");
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onStop() {
        AppGlobals.logMessage(7, toString(), " --- onStop");
        super.onStop();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Leaving the foreground always ends this screen, so a later visit rebuilds it from the
        // current log.
        if (!this.isFinishing()) {
            finish();
        }
    }
}
