/*
 * Shows a traffic volume read from a carrier SMS and, on confirm, writes it into the current SIM's
 * figures for this month. onCreate reads the mode and byte value from the intent and clears the
 * stored mode in AppPrefs. onClick applies the result only for the confirm button, then reopens
 * MainActivity for any click. applyResult may first seed the month's total so that a remainder can
 * be turned into a used figure.
 */
package com.valvalio.android.sjbtj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvalio.android.sjbtj.nettraffic.DateUtils;
import com.valvalio.android.sjbtj.nettraffic.SmsParseResultReceiver;
import com.valvalio.android.sjbtj.nettraffic.TrafficData.PackageUsedTraffic;
import com.valvalio.android.sjbtj.nettraffic.settings.SettingPreferences;
import com.valvalio.android.sjbtj.ui.DensityUtil;

import unnamed.AppPrefs;
import unnamed.UserConfig;

/**
 * Shows a volume parsed from a carrier SMS (SMS_UPDATEUI_MODE 2: used, 3: remaining;
 * SMS_UPDATEUI_VALUE in bytes). Confirming applies it to this month's figures through
 * SmsParseResultReceiver; a remainder with no known total sets the total to the month's used plus
 * the remainder. Either button then opens the main page. The stored mode is cleared when the
 * screen opens.
 */
public class SmsParseResultActivity extends Activity implements View.OnClickListener {
    private int mode;
    private long value;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_parse_result);
        // Missing extras read as 0. Any mode other than 3, including 0, is shown with the
        // used-volume text.
        mode = getIntent().getIntExtra("SMS_UPDATEUI_MODE", 0);
        value = getIntent().getLongExtra("SMS_UPDATEUI_VALUE", 0);
        // Shown once: the home page opens this screen while a stored mode is set.
        AppPrefs.getInstance(this).setGprsReceiverSetMode(0);

        DensityUtil.commondTitleBarConfiguration(this, getString(R.string.sms_parse_result_title),
                R.drawable.button_back_selector, 0, this, null);
        int format = (3 == mode) ? R.string.sms_parse_result_remain : R.string.sms_parse_result_used;
        ((TextView) findViewById(R.id.sms_parse_result_text)).setText(
                getString(format, DateUtils.getTrafficShowMessage(value)));
        findViewById(R.id.sms_parse_result_confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (R.id.sms_parse_result_confirm == v.getId()) {
            applyResult();
        }
        // The title bar's back button also lands here, so either button reopens the main page and
        // closes this screen.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void applyResult() {
        int simId = UserConfig.getInstance(this).getCurrentSim();
        SettingPreferences preferences = SettingPreferences.getPrefereces(this);
        PackageUsedTraffic month = preferences.getTrafficThisMonth(simId);
        // Example: 300 MB used with no total, and the SMS reports 700 MB remaining. The total
        // becomes 1000 MB, and 1000 - 700 leaves the used figure at 300 MB.
        if (3 == mode && 0 == month.month_amound) {
            // No total known: the remainder is added to the month's used, so the receiver's
            // total - remainder keeps the used.
            month.month_amound = month.month_used + value;
            // The seeded total is stored before saveTrafficUsage is called below.
            preferences.putTrafficThisMonth(month);
        }
        new SmsParseResultReceiver().saveTrafficUsage(this, mode, value);
    }
}
