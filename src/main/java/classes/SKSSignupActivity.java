package classes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.winering.wine.R;

import api.APISingleton;
import api.WRException;

import base.BaseActivity;

import home.ScanActivity;

import models.UserCollection;

import retrofit2.Response;

import tools.Constants;
import tools.UserCollectionsTools;
import tools.WRTools;

/**
 * Registers the user's appliance cellar: scans the appliance's model and serial codes (home.ScanActivity)
 * and sends them through APIService.sksSignup; once the cellar exists the app opens on it.
 */
public class SKSSignupActivity extends BaseActivity {
    private static final int SCAN_CODES = 300;

    private TextView codesText;
    private String model;
    private String serial;

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_sks_signup);
    }

    @Override
    public void bindViews() {
        super.bindViews();
        codesText = (TextView) findViewById(R.id.codes_text);
        findViewById(R.id.scan_button).setOnClickListener(v -> {
            Intent intent = new Intent(this, ScanActivity.class);
            intent.putExtra("needModel", true);
            intent.putExtra("needSerial", true);
            startActivityForResult(intent, SCAN_CODES);
        });
        findViewById(R.id.register_button).setOnClickListener(v -> register());
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(R.string.register_cellar);
        findViewById(R.id.register_button).setEnabled(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_CODES && resultCode == RESULT_OK && data != null) {
            model = data.getStringExtra("model");
            serial = data.getStringExtra("serial");
            codesText.setText(getString(R.string.appliance_codes, model, serial));
            findViewById(R.id.register_button).setEnabled(true);
        }
    }

    public void register() {
        showProgressIndicator();
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("serial", serial);
        WRTools.runNewThread(() -> {
            String error = null;
            try {
                Response<UserCollection> response = APISingleton.getService().sksSignup(body).execute();
                if (response.isSuccessful()) {
                    UserCollectionsTools.getInstance().getUserCollections(true, "mycellar");
                } else {
                    error = new WRException(response.errorBody()).getMessage();
                }
            } catch (Exception e) {
                error = getString(R.string.no_collection_found);
            }
            final String message = error;
            runOnUiThread(() -> {
                hideProgressIndicator();
                if (message == null) {
                    Constants.goToInitialActivity(this);
                    finish();
                } else {
                    showSnackBar(message, true);
                }
            });
        });
    }
}
