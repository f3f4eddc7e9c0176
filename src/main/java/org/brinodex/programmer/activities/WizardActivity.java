/*
 * Runs a setup wizard as a chain of child screens: each page index maps to one child activity,
 * which is launched for a result with request code 1. onCreate turns the application's wizard mode
 * on and opens page 0. onActivityResult reads the child's "result" extra, or a cancellation, and
 * moves the page index. It then either launches the next screen or, once the index leaves the
 * range 0 to lastWizardScreen, turns wizard mode off and finishes.
 */
package org.brinodex.programmer.activities;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;

import org.brinodex.programmer.R;
import org.brinodex.programmer.extraclass.Utils;

public class WizardActivity extends AppCompatActivity {

    /**
     * Page indices must stay consecutive from 0 to 10, because onActivityResult moves between
     * pages only by adding or subtracting one.
     */
    static  final  int WIZARD_PAGE_NAME = 0;
    static final int WIZARD_PAGE_RECEIVER = 1;
    static final int WIZARD_PAGE_FLIGHT_MODE = 2;
    static final int WIZARD_PAGE_WINGTYPE = 3;
    static final int WIZARD_PAGE_SURFACE_SETUP = 4;
    static final int WIZARD_PAGE_FAILSAFE = 5;
    static final int WIZARD_PAGE_PORT_ASSIGMENT = 6;
    static final int WIZARD_PAGE_SAFE_FEATURES = 7;
    static final int WIZARD_PAGE_SAFE_PANIC = 8;
    static final int WIZARD_PAGE_THROTTLE2PITCH = 9;
    static final int WIZARD_PAGE_SAFE_ENVELOP = 10;

    /**
     * Upper bound of the reachable pages. It starts at 6, so pages 7 to 10 can only be reached
     * after a "SAFE" result raises it to 10.
     */
    int lastWizardScreen = WIZARD_PAGE_PORT_ASSIGMENT;
    /**
     * Index of the page being shown; a value outside 0 to lastWizardScreen ends the wizard.
     */
    int wizardPage;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs again each time a child page returns, so the orientation is reapplied between
        // pages.
        Utils.setOrientation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_wizard);
        ((AS3XManager)getApplication()).setWizardMode(true);
        wizardPage = WIZARD_PAGE_NAME;
        setWizardPage();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wizard, menu);
        return true;
    }

    /**
     * Starts the child activity for the current wizardPage with request code 1, the only code
     * onActivityResult handles; an index without a case launches nothing.
     */
    private void setWizardPage() {
        Intent i;
        System.gc();
        switch (wizardPage) {
            case WIZARD_PAGE_NAME:
                i = new Intent(WizardActivity.this,NameAndPicture.class);
                startActivityForResult(i,1);
                break;
            case WIZARD_PAGE_RECEIVER:
                i = new Intent(WizardActivity.this,ReceiverOrientation.class);
                startActivityForResult(i, 1);
                break;
            case WIZARD_PAGE_FLIGHT_MODE:
                i = new Intent(WizardActivity.this,FlightModeChannelActivity.class);
                startActivityForResult(i, 1);
                break;
            case WIZARD_PAGE_WINGTYPE:
                i = new Intent(WizardActivity.this,Wingtype.class );
                startActivityForResult(i, 1);
                break;
            case WIZARD_PAGE_SURFACE_SETUP:
                i = new Intent(WizardActivity.this,SurfaceSetup.class);
                startActivityForResult(i, 1);
                break;
            case WIZARD_PAGE_FAILSAFE:
                i = new Intent(WizardActivity.this,FailSafeActivity.class);
                startActivityForResult(i,1);
                break;
            case WIZARD_PAGE_PORT_ASSIGMENT:
                i = new Intent(WizardActivity.this,PortAssigmentActivity.class);
                startActivityForResult(i, 1);
                break;
            case WIZARD_PAGE_SAFE_FEATURES:
                i = new Intent(WizardActivity.this,Safe_Features.class);
                startActivityForResult(i,1);
                break;
            case WIZARD_PAGE_SAFE_PANIC:
                i = new Intent(WizardActivity.this,Safe_Panic.class);
                startActivityForResult(i,1);
                break;
            case WIZARD_PAGE_THROTTLE2PITCH:
                i = new Intent(WizardActivity.this,Safe_Throttle_to_Pitch.class);
                startActivityForResult(i,1);
                break;
            case WIZARD_PAGE_SAFE_ENVELOP:
                i = new Intent(WizardActivity.this,Safe_Envelop.class);
                startActivityForResult(i,1);
                break;

            default:
                break;
        }
    }
    /**
     * Logs three figures in megabytes: system available memory, Java heap in use (total minus
     * free), and allocated native heap. For example, total 64 MiB and free 16 MiB log as 48.
     */
    public void showMemoryConsumption() {
        final  ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long n = (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/(1024*1024);
        long availableMegs = mi.availMem / 1048576L;
        Log.d("Memory", "Avail Memory " + availableMegs+ " other mem "+n+ " allocated mem "+ Debug.getNativeHeapAllocatedSize()/(1024*1024));
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==1) {
            if (resultCode==RESULT_OK) {
                // Matching ignores case; any other string leaves wizardPage unchanged, so the same
                // page is launched again.
                final String result = data.getStringExtra("result");
                if (result.equalsIgnoreCase("BACK")) {
                    wizardPage--;
                } else if (result.equalsIgnoreCase("NEXT")) {
                    wizardPage++;
                }
                else if (result.equalsIgnoreCase("SAFE")) {
                    wizardPage++;
                    lastWizardScreen=WIZARD_PAGE_SAFE_ENVELOP;
                }

            }
            // A cancelled child steps back one page; from page 0 this gives -1, which ends the
            // wizard.
            if (resultCode==RESULT_CANCELED) {
                wizardPage--;
            }
            // Example: on page 6 with the bound still at 6, NEXT gives 7, which is above the
            // bound, so wizard mode is cleared and the activity finishes.
            if (wizardPage>=0 && wizardPage<=lastWizardScreen) {
                setWizardPage();
            } else {
                ((AS3XManager)getApplication()).setWizardMode(false);
                finish();
            }
        }
    }

}
