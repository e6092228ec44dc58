/*
 * Builds a mail with the suggested station's name and stream address from the two text fields and
 * hands it to whatever app accepts a mailto intent. It then shows a thanks dialog that only its OK
 * button can close, and that button's handling goes to SuggestionFinishListener. The theme is set
 * before super.onCreate, and the action bar's up arrow finishes the screen through
 * onOptionsItemSelected.
 */
package tw.com.privaza.taiwanradio;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.SuggestionFinishListener;

import util.ThemeHelper;

/**
 * Form for suggesting a station: its name and stream address go out by mail, then a dialog thanks
 * the user and closes the screen.
 */
public class SuggestionChannelActivity extends AppCompatActivity {
    public EditText nameEdit;
    public EditText mmsEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be in place before super.onCreate and setContentView inflate the
        // window, or the views come up in the manifest's theme.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion_channel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        nameEdit = findViewById(R.id.suggestionChannelName);
        mmsEdit = findViewById(R.id.suggestionChannelMms);
        Button sendButton = findViewById(R.id.suggestionSend);
        sendButton.setOnClickListener(v -> sendSuggestion());
    }

    public void sendSuggestion() {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps, and the recipient
        // goes in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.station_suggestion));
        // Body is "<name label> <name>", a line break, then "<address label> <address>", each
        // field trimmed, so an empty field leaves its label alone.
        intent.putExtra(Intent.EXTRA_TEXT, String.format("%s %s%n%s %s",
                getString(R.string.channel_name), nameEdit.getText().toString().trim(),
                getString(R.string.channel_mms), mmsEdit.getText().toString().trim()));
        // Without a mail app, startActivity would throw ActivityNotFoundException, so the mail is
        // skipped but the dialog below still appears.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
        // With setCancelable(false), back and outside taps don't dismiss it, so the positive
        // button is the only way out.
        new AlertDialog.Builder(this, ThemeHelper.getDialogTheme(this))
                .setTitle(R.string.station_suggestion)
                .setMessage(R.string.suggestion_thanks)
                .setPositiveButton(R.string.confirm_ok, new SuggestionFinishListener(this))
                .setCancelable(false)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
