// Stand-in for Acp's AcpActivity (com.mylhyl.acp): the invisible activity through which Acp asks
// for runtime permissions and receives the answer.
package com.mylhyl.acp;

import android.app.Activity;
import android.os.Bundle;

public class AcpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Acp.getInstance(this).ask(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Acp.getInstance(this).onResult(permissions, grantResults);
        finish();
    }
}
