/*
 * Checks the home screen: its eleven tool buttons, the member card in each login and membership
 * state, the member button's network check, the login path, the storage permission, and the video
 * picker. The card is drawn from stored preferences, so each test writes what it needs before
 * launching. Afterwards only a FirstEvent with the text "HomeFragment" redraws it. A tool button
 * first needs a stored user id, then read-storage permission, then a video from a content picker,
 * whose path reaches the tool in the "videopath" extra.
 */
package com.velsarix.videowatermark;

import static com.velsarix.videowatermark.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import com.velsarix.videowatermark.entity.FirstEvent;
import com.velsarix.videowatermark.view.main.MainActivity;
import com.velsarix.videowatermark.view.main.fragment.HomeFragment;
import com.velsarix.videowatermark.view.sonview.home.CompressActivity;
import com.velsarix.videowatermark.view.sonview.home.EditvideoActivity;
import com.velsarix.videowatermark.view.sonview.home.removewatermark.CancelwatermarkActivity;
import com.velsarix.videowatermark.view.sonview.my.login.LoginActivity;
import com.velsarix.videowatermark.view.sonview.my.member.MemberWebActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * One id per tool button; all of them must be visible at launch.
     */
    private static final int[] TOOLS = {R.id.cancelwatermark, R.id.mosaicwatermark, R.id.videoclipsize, R.id.videoclip,
            R.id.videocliptime, R.id.levelrotate, R.id.videorotate, R.id.modifycover, R.id.videoinverted,
            R.id.videocompress, R.id.modifymd};

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Formats a due time ms from now in the same pattern the login screen writes; a negative ms
     * gives a time already past.
     */
    private static String dueIn(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + ms));
    }

    @Test
    public void launcherShowsHomeWithElevenToolsAndMemberCard() {
        MainActivity home = launch();
        for (int tool : TOOLS) {
            assertTrue(home.findViewById(tool).isShown());
        }
        assertEquals("您当前暂未登录", text(home, R.id.memberdatenumber));
        assertEquals("立即开通", text(home, R.id.oppenmember));
    }

    @Test
    public void memberCardShowsEachState() {
        setting("userID", "u1");
        // The due time is 36 hours away, and the card shows 2 days, so a part day is counted up.
        setting("membershipduetime", dueIn(36 * 3600 * 1000L));
        // With state 3 the card also shows the invite text.
        setting("memberstate", 3);
        MainActivity home = launch();
        assertEquals("会员时长：2天", text(home, R.id.memberdatenumber));
        assertEquals("邀请好友，得现金奖励", text(home, R.id.membertext));

        setting("memberstate", 1);
        // State 1 with a due time one second past shows the expired text in #EE501C.
        setting("membershipduetime", dueIn(-1000));
        home = launch();
        assertEquals("会员已到期", text(home, R.id.memberdatenumber));
        assertEquals(Color.parseColor("#EE501C"), ((TextView) home.findViewById(R.id.memberdatenumber)).getCurrentTextColor());

        // State 0 shows the no-membership text whatever the due time.
        setting("memberstate", 0);
        home = launch();
        assertEquals("您当前暂未开通会员", text(home, R.id.memberdatenumber));

        // Logged out: whatever was stored, the card says so.
        setting("userID", null);
        home = launch();
        assertEquals("您当前暂未登录", text(home, R.id.memberdatenumber));
        assertEquals("开通会员畅享权益，低至0.27/天", text(home, R.id.membertext));
    }

    @Test
    public void cardIsRefreshedOnlyByItsOwnEvent() {
        setting("userID", "u1");
        MainActivity home = launch();
        // The due time is stored after launch, so the card changes only when told to redraw.
        setting("membershipduetime", dueIn(10 * 24 * 3600 * 1000L + 3600 * 1000L));
        // An event with any other text leaves the card as launch drew it.
        EventBus.getDefault().post(new FirstEvent("other"));
        assertEquals("您当前暂未登录", text(home, R.id.memberdatenumber));
        // The matching event reads the preferences again: 10 days and 1 hour left counts up to 11
        // days, and the open button switches to its recharge text.
        EventBus.getDefault().post(new FirstEvent("HomeFragment"));
        assertEquals("会员时长：11天", text(home, R.id.memberdatenumber));
        assertEquals("充值会员", text(home, R.id.oppenmember));
    }

    @Test
    public void memberButtonNeedsNetwork() {
        MainActivity home = launch();
        home.findViewById(R.id.oppenmember).performClick();
        // With the default network the button opens the member page.
        assertEquals(MemberWebActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Clearing the active network makes the same click start nothing and show a toast asking
        // to check the network.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home.findViewById(R.id.oppenmember).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolLoggedOutAsksForLoginAndLoginRefreshesCard() {
        // Permission is granted first, so the login check is the only thing between the click and
        // the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity home = launch();
        // With no user id stored, a tool click opens the login screen with a toast instead of a
        // picker.
        home.findViewById(R.id.videocompress).performClick();
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("请登录后在进行操作", ShadowToast.getTextOfLatestToast());

        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        // The login button stores the device id, member state 0 and a due time of now, posts the
        // redraw event, and finishes.
        screen.findViewById(R.id.action).performClick();
        assertTrue(screen.isFinishing());
        // The id is stored in the "videowatermark" preferences, which the other tests also read.
        assertEquals(HomeFragment.getPesudoUniqueID(), app().getSharedPreferences("videowatermark", 0).getString("userID", null));
        assertTrue(HomeFragment.getPesudoUniqueID().length() > 13);
        // A new account with no membership; the trial check still finds no member.
        assertEquals("您当前暂未开通会员", text(home, R.id.memberdatenumber));
        assertFalse(app().getSharedPreferences("videowatermark", 0).contains("ismember"));
    }

    @Test
    public void storagePermissionIsAskedThenGrantedOrDenied() {
        setting("userID", "u1");
        MainActivity home = launch();
        home.findViewById(R.id.cancelwatermark).performClick();
        // The click asks for read-storage permission under request code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The result is fed in by hand; a grant opens the tool for the pressed button.
        home.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CancelwatermarkActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.findViewById(R.id.videorotate).performClick();
        // A denial under code 6, after the rotate button's click, opens the settings dialog for a
        // result.
        home.onRequestPermissionsResult(6, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = nextForResult(home);
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.getComponent().getClassName());
        // Cancelling that dialog ends with a toast saying that album read permission was not
        // granted.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("未授权读取相册权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedVideoOpensItsTool() {
        MainActivity home = launchReady();
        home.findViewById(R.id.videocompress).performClick();
        Intent picker = nextForResult(home);
        // The picker asks for any content limited to a list of video MIME types.
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).containsAll(
                Arrays.asList("video/mp4", "video/x-matroska", "video/webm", "video/mp2ts", "video/avi")));

        // A cancelled pick starts nothing.
        shadowOf(home).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.videocompress).performClick();
        picker = nextForResult(home);
        // A file URI whose path does not exist gives the file-error toast and opens no tool.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///no/such/video.mp4")));
        assertEquals("文件错误", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        home.findViewById(R.id.videocompress).performClick();
        picker = nextForResult(home);
        // A real file opens the pressed button's tool with the file's path as "videopath".
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video())));
        Intent tool = shadowOf(home).getNextStartedActivity();
        assertEquals(CompressActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals(video().getPath(), tool.getStringExtra("videopath"));

        // The same file through another button opens that button's tool class.
        home.findViewById(R.id.videoclip).performClick();
        picker = nextForResult(home);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video())));
        assertEquals(EditvideoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
