package com.torsarel.subject;
import android.widget.ImageView;
import com.squareup.picasso.Picasso;
import org.junit.Test;
public class DbgTest extends ServerTestBase {
    @Test public void dbg() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Picasso p = Picasso.with(app);
        p.setLoggingEnabled(true);
        final ImageView iv = new ImageView(app);
        p.load(server.baseUrl().replace("/api2", "/images/app1.png")).into(iv, new com.squareup.picasso.Callback() {
            public void onSuccess() { System.out.println("DBG ok"); }
            public void onError() { System.out.println("DBG err"); }
        });
        for (int i = 0; i < 100; i++) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("DBG drawable=" + iv.getDrawable());
    }
}
