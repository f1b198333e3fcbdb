/*
 * Robolectric tests of DeepLink, which takes a link from a view intent's data, from a bare Uri or
 * from an intent extra, and exposes its path and query parameters. matchesPath compares the
 * relative path: for the app scheme that is the host, and for the web address it is the path after
 * its first segment. The boolean readers take 0, false and no as false and yes as true, and
 * getBooleanOrDefault falls back to its default only when the key is absent.
 */
package com.bridemex.radarbot.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routes that a tapped link reaches: the app's own scheme and the OneLink address. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest
{
    @Test
    public void appSchemeRoutesOnItsHostAndReadsItsParameters()
    {
        DeepLink link = new DeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("radarbot://seeradar?id=42&showdialog=0")));

        assertTrue(link.matchesPath("seeradar"));
        assertEquals(42, link.getInt("id"));
        assertFalse(link.getBooleanOrDefault("showdialog", true));
        assertTrue(link.getBooleanOrDefault("missing", true));
        link = new DeepLink(Uri.parse("radarbot://openurl?showdialog=false&other=no&on=yes"));
        assertFalse(link.getBoolean("showdialog"));
        assertFalse(link.getBooleanOrDefault("other", true));
        assertTrue(link.getBoolean("on"));
    }

    @Test
    public void oneLinkAddressDropsItsPrefixAndOtherHostsDoNotMatch()
    {
        // The first path segment of the web address is dropped, which leaves magazine; the same
        // path on another host does not match.
        assertTrue(new DeepLink(Uri.parse("https://radarbot.onelink.me/Wf8C/magazine?rb_magazine_id=7")).matchesPath("magazine"));
        assertFalse(new DeepLink(Uri.parse("https://example.org/Wf8C/magazine")).matchesPath("magazine"));
        // A scheme that is neither the app's own nor the web address gives an empty relative path.
        assertEquals("", new DeepLink(Uri.parse("ftp://host/gopro")).getRelativePath());
    }

    @Test
    public void extraIsReadOnlyWithoutData()
    {
        // The link is read from the deeplink extra because this intent carries no data.
        Intent intent = new Intent().putExtra("deeplink", "radarbot://gopro");
        assertTrue(new DeepLink(intent).matchesPath("gopro"));
    }
}
