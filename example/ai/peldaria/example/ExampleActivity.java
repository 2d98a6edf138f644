package ai.peldaria.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import ai.peldaria.shenai_sdk.ShenAIAndroidSDK;
import ai.peldaria.shenai_sdk.ShenAIView;

/**
 * The host's part: initializes the SDK with the API key handed in as the "apiKey" extra, shows the
 * answer above the SDK's view and forwards pause and resume to the view.
 */
public class ExampleActivity extends Activity {
    private ShenAIView shenaiView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ShenAIAndroidSDK sdk = new ShenAIAndroidSDK();
        sdk.setEventCallback(event -> Log.i("Example", "Event: " + event));
        ShenAIAndroidSDK.InitializationResult result =
                sdk.initialize(this, getIntent().getStringExtra("apiKey"));

        TextView status = new TextView(this);
        status.setText("Initialization: " + result);
        shenaiView = new ShenAIView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(status);
        layout.addView(shenaiView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        shenaiView.activityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shenaiView.activityResumed();
    }
}
