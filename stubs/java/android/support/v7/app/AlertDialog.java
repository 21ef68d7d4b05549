// Stand-in for appcompat-v7's AlertDialog (served only as an AAR): its Builder is the platform's.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
