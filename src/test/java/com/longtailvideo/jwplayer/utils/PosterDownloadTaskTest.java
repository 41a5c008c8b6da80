package com.longtailvideo.jwplayer.utils;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.longtailvideo.jwplayer.Dimens;
import com.longtailvideo.jwplayer.PlayerTestBase;
import com.longtailvideo.jwplayer.view.PlayerLayout;
import com.longtailvideo.jwplayer.view.components.PosterVideoView;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PosterDownloadTaskTest extends PlayerTestBase {

    @Test
    public void downloadsThePosterIntoThePlayerViewAndA404LeavesNone() throws Exception {
        PlayerLayout layout = (PlayerLayout) Dimens.getPlayerView(view).getActiveView();
        PosterVideoView surface = null;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof PosterVideoView) surface = (PosterVideoView) layout.getChildAt(i);
        PosterVideoView poster = surface;

        new PosterDownloadTask(layout).execute(server.url("/missing.png"));
        waitFor(() -> server.requests.contains("/missing.png") && !layout.isDownloadEnabled());
        assertFalse(poster.getBackground() instanceof BitmapDrawable);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        PosterDownloadTask task = new PosterDownloadTask(layout);
        task.execute(server.put("/poster.png", png.toByteArray()));
        assertTrue(layout.isDownloadEnabled());
        waitFor(() -> poster.getBackground() instanceof BitmapDrawable);
        assertFalse(layout.isDownloadEnabled());
        Drawable shown = poster.getBackground();
        assertEquals(7, ((BitmapDrawable) shown).getBitmap().getWidth());
        assertEquals(5, ((BitmapDrawable) shown).getBitmap().getHeight());
    }
}
