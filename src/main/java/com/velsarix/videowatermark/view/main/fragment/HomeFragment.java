/*
 * Serves as the home screen, where each tool tile leads to a single picked video being handed to
 * an editing screen, and where a banner shows membership status. A tile click checks the
 * storage-read permission and then calls callGallery with that tile's request code, from 1 to 11.
 * callGallery requires a stored userID. Code 1 opens the watermark-removal screen directly; every
 * other code launches a Matisse single-video picker, and onActivityResult routes the chosen file's
 * path to the matching activity. The banner is rebuilt by setmembervip from SharedUtil values on
 * every resume and on each FirstEvent whose message is "HomeFragment".
 */
package com.velsarix.videowatermark.view.main.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.comm.MyGlideEngine;
import com.velsarix.videowatermark.entity.FirstEvent;
import com.velsarix.videowatermark.util.NetWorkUtils;
import com.velsarix.videowatermark.util.SDCardUtil;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.view.sonview.home.AddwatermarkActivity;
import com.velsarix.videowatermark.view.sonview.home.BackplayActivity;
import com.velsarix.videowatermark.view.sonview.home.CompressActivity;
import com.velsarix.videowatermark.view.sonview.home.EditvideoActivity;
import com.velsarix.videowatermark.view.sonview.home.LevelvideoActivity;
import com.velsarix.videowatermark.view.sonview.home.RotatevideoActivity;
import com.velsarix.videowatermark.view.sonview.home.SetcoverActivity;
import com.velsarix.videowatermark.view.sonview.home.SetmdActivity;
import com.velsarix.videowatermark.view.sonview.home.VideoCutActivity;
import com.velsarix.videowatermark.view.sonview.home.VideocropActivity;
import com.velsarix.videowatermark.view.sonview.home.removewatermark.CancelwatermarkActivity;
import com.velsarix.videowatermark.view.sonview.my.login.LoginActivity;
import com.velsarix.videowatermark.view.sonview.my.member.MemberWebActivity;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import static android.app.Activity.RESULT_OK;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

//主要界面
public class HomeFragment extends Fragment implements EasyPermissions.PermissionCallbacks {

    /**
     * Banner views bound in onCreateView and written by setmembervip, so setmembervip can only run
     * once onCreateView has assigned them; onResume satisfies this.
     */
    private TextView memberdatenumber,membertext;
    private Button oppenmember;
    /**
     * Holds the one permission (read external storage) that every tile checks with hasPermissions
     * and asks for with requestPermissions.
     */
    String[] mPermissionList = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};//申请的权限组
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View inflate = inflater.inflate(R.layout.fragment_home, container, false);

        //清除水印
        inflate.findViewById(R.id.cancelwatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tile uses the same number as its callGallery code and as its permission
                // request code. Once a missing permission is granted, onPermissionsGranted
                // receives that number back and passes it straight to callGallery, so the same
                // tool continues.
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(1);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",1,mPermissionList); //获取相册权限
                }
            }
        });
        //添加水印
        inflate.findViewById(R.id.mosaicwatermark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(2);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",2,mPermissionList); //获取相册权限
                }
            }
        });
        //裁剪尺寸
        inflate.findViewById(R.id.videoclipsize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(3);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",3,mPermissionList); //获取相册权限
                }
            }
        });
        //视频裁剪
        inflate.findViewById(R.id.videoclip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    // Code 11 breaks the order of the tiles: onActivityResult sends 11 to
                    // EditvideoActivity, while the time-cut tile below uses 4 and goes to
                    // VideoCutActivity.
                    callGallery(11);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",11,mPermissionList); //获取相册权限
                }
            }
        });
        //裁剪时间
        inflate.findViewById(R.id.videocliptime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(4);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",4,mPermissionList); //获取相册权限
                }
            }
        });
        //水平翻转
        inflate.findViewById(R.id.levelrotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(5);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",5,mPermissionList); //获取相册权限
                }
            }
        });
        //旋转视频
        inflate.findViewById(R.id.videorotate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(6);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",6,mPermissionList); //获取相册权限
                }
            }
        });
        //修改封面
        inflate.findViewById(R.id.modifycover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(7);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",7,mPermissionList); //获取相册权限
                }
            }
        });
        //倒序播放
        inflate.findViewById(R.id.videoinverted).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(8);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",8,mPermissionList); //获取相册权限
                }
            }
        });
        //视频压缩
        inflate.findViewById(R.id.videocompress).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(9);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",9,mPermissionList); //获取相册权限
                }
            }
        });
        //修改元数据
        inflate.findViewById(R.id.modifymd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EasyPermissions.hasPermissions(getActivity(), mPermissionList)){
                    callGallery(10);//有权限,可进行调用
                }else{
                    EasyPermissions.requestPermissions(getActivity(),"需要授权才能访问相册",10,mPermissionList); //获取相册权限
                }
            }
        });
        // These views are bound only after all tile listeners are set, but still before the
        // fragment's first onResume, where setmembervip reads them.
        memberdatenumber=inflate.findViewById(R.id.memberdatenumber);
        membertext=inflate.findViewById(R.id.membertext);
        oppenmember=inflate.findViewById(R.id.oppenmember);

        oppenmember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The membership page opens only when NetWorkUtils reports a network; otherwise a
                // toast is shown and nothing is launched.
                if (NetWorkUtils.isNetworkAvailable(getContext())) {
                    startActivity(new Intent(getContext(), MemberWebActivity.class));
                }else{
                    Toast.makeText(getContext(),"请检查网络",Toast.LENGTH_SHORT).show();
                }
            }
        });
        return inflate;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing before registering means the banner reflects changes to SharedUtil made while
        // this fragment was paused, when no events could reach it.
        setmembervip();
        // Registration happens in onResume and is undone in onPause, so each visible period holds
        // exactly one registration; EventBus rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);//注册
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);//解绑
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
//刷新会员信息
    public void onEventMainThread(FirstEvent event) {
        // Only events whose message is exactly "HomeFragment" rebuild the banner; any other
        // FirstEvent is ignored here.
        if(event.getMsg().equals("HomeFragment")) {
            //登录成功后的 改变调用改变界面的方法
            setmembervip();
        }
    }
//设置剩余时间
    public void setmembervip(){
        //未登陆
        if(SharedUtil.getString("userID")==null){
            //未登录 设置过期时间为null和时间状态为-1
            SharedUtil.putString("membershipduetime",null);
            // Without a userID, the due time is cleared and memberstate is set to -1, so the null
            // check below always takes the not-logged-in branch.
            SharedUtil.putInt("memberstate",-1);
        }
        // A logged-in user with no stored due time also lands in this branch and sees the
        // not-logged-in text.
        if(SharedUtil.getString("membershipduetime")==null){

            //未设置过 会显示到期时间为null
            memberdatenumber.setText("您当前暂未登录");
            memberdatenumber.setTextColor(Color.parseColor("#FFFFFF"));
            //未开通
            membertext.setText("开通会员畅享权益，低至0.27/天");
            oppenmember.setText("立即开通");

        }else{
            // The stored due time must match this pattern exactly; any other format throws
            // ParseException, which is caught below.
            SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

            try {
                Date  date  = sdf.parse(SharedUtil.getString("membershipduetime"));
                // Milliseconds left until expiry, negative once it has passed. Anything at or
                // under 60000 (one minute) counts as expired.
                Long timeNum = date.getTime() - new Date().getTime();
                //大于一分钟
                if(timeNum>60000){
                    //会员时长
                    int membertime=(int)(timeNum/1000/60/60/24);
                    // Whole days are floored and then one is added. For example, 36 hours left is
                    // 129,600,000 / 86,400,000 = 1, shown as 2 days; 2 minutes left is 0, shown as
                    // 1 day.
                    memberdatenumber.setText("会员时长："+(membertime+1)+"天");
                    memberdatenumber.setTextColor(Color.parseColor("#FFFFFF"));
                    //是否是VIP(等级)
                    if(SharedUtil.getInt("memberstate")>2){
                        //是
                        membertext.setText("邀请好友，得现金奖励");
                        // Reached when memberstate is above 2, where the invite text is shown.
                        // States 2 and below get the upgrade text and the recharge button instead.
                        oppenmember.setText("立即开通");
                    }else{
                        //否
                        membertext.setText("开通高级会员，享受更多权益");
                        oppenmember.setText("充值会员");
                    }
                }else{
                    //会员到期
                    memberdatenumber.setText("会员已到期");
                    // An expired membership is shown in the orange-red colour. The texts below
                    // stay as they are unless memberstate is 0.
                    memberdatenumber.setTextColor(Color.parseColor("#EE501C"));
                    //已到期
                    membertext.setText("充值会员，继续享受权益");
                    oppenmember.setText("充值会员");
                    // State 0 replaces the expired texts with the not-yet-member texts, so a new
                    // user with a past or near due time is not told the membership ran out. State
                    // -1 and any other value keep the expired wording.
                    if(SharedUtil.getInt("memberstate")==0){
                        //新用户
                        memberdatenumber.setText("您当前暂未开通会员");
                        memberdatenumber.setTextColor(Color.parseColor("#FFFFFF"));

                        membertext.setText("开通会员畅享权益，低至0.27/天");
                        oppenmember.setText("立即开通");
                    }
                }


            } catch (ParseException e) {
                // On a parse failure only the stack trace is logged. The banner keeps whatever
                // text it held before, either the layout defaults or an earlier call's values.
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds an ID by joining the stored android_id with one digit per Build field: the field's
     * length mod 10, for 13 digits in all. For example, a BRAND of "google" (length 6) contributes
     * "6". If SharedUtil returns null, Java string concatenation puts the text "null" in front.
     */
    public static String getPesudoUniqueID() {
        return SharedUtil.getString("android_id")+
                Build.BOARD.length()%10+
                Build.BRAND.length()%10+
                Build.CPU_ABI.length()%10+
                Build.DEVICE.length()%10+
                Build.DISPLAY.length()%10+
                Build.HOST.length()%10+
                Build.ID.length()%10+
                Build.MANUFACTURER.length()%10+
                Build.MODEL.length()%10+
                Build.PRODUCT.length()%10+
                Build.TAGS.length()%10+
                Build.TYPE.length()%10+
                Build.USER.length()%10;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is logged with its request code, including cancelled picks and the
        // settings-dialog return.
        Log.d("print", getClass().getSimpleName() + ">>>>------------->" + requestCode);
        // A cancelled picker, or a result without data, skips the routing block entirely and falls
        // through to the settings check below.
        if (resultCode == RESULT_OK && data != null) {
            // Only the first Uri is used, which matches the picker's maxSelectable(1).
            List<Uri> mSelected = Matisse.obtainResult(data);
            // The content Uri is turned into a file path by SDCardUtil. The isFile check below
            // stops the flow with a toast if that path is missing or points to a directory.
            String filePath = SDCardUtil.getphonepath(getActivity(), mSelected.get(0));
            Log.d("print", getClass().getSimpleName() + ">>>>---文件路径---------->" + filePath);
            File file = new File(filePath);
            if (!file.isFile()) {//判定文件是否存在
                Toast.makeText(getContext(),"文件错误",Toast.LENGTH_SHORT).show();
                //不存在完成不了操作
                return;
            }
            //添加水印
            if(requestCode ==2){
                // Codes 2 to 11 each have their own if, so at most one matches, and each
                // destination receives the path under the key "videopath". Code 1 never arrives
                // here because callGallery returns before any picker is launched for it.
                Intent intent = new Intent(getActivity(), AddwatermarkActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //裁剪尺寸
            if(requestCode ==3){
                Intent intent = new Intent(getActivity(), VideocropActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //裁剪时间
            if(requestCode ==4){
                Intent intent = new Intent(getActivity(), VideoCutActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //水平翻转
            if(requestCode ==5){
                Intent intent = new Intent(getActivity(), LevelvideoActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //旋转视频
            if(requestCode ==6){
                Intent intent = new Intent(getActivity(), RotatevideoActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //修改视频封面
            if(requestCode ==7){
                Intent intent = new Intent(getActivity(), SetcoverActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //倒序播放
            if(requestCode ==8){
                Intent intent = new Intent(getActivity(), BackplayActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //视频压缩
            if(requestCode ==9){
                Intent intent = new Intent(getActivity(), CompressActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //修改元数据
            if(requestCode ==10){
                Intent intent = new Intent(getActivity(), SetmdActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
            //视频裁剪
            if(requestCode ==11){
                Intent intent = new Intent(getActivity(), EditvideoActivity.class);
                intent.putExtra("videopath",file.getPath());
                startActivity(intent);
            }
        }

        // Checked separately from the picker block, because returning from the app settings screen
        // reports the dialog's default request code. If permission is still missing, only a toast
        // is shown and no tool is reopened.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {//设置返回
            Log.i("print","onPermissionsDenied:"+"------>自定义设置授权后返回APP"); //设置返回
            if (!EasyPermissions.hasPermissions(getContext(), mPermissionList)) {
                Toast.makeText(getContext(),"未授权读取相册权限",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * 打开相册
     */
    private void callGallery(int requestCode) {
        //登录状态不存在
        if(SharedUtil.getString("userID")==null){
            //跳转登录界面
            startActivity(new Intent(getContext(), LoginActivity.class));
            // A stored userID is required before any tool runs. Without it, the login screen is
            // opened and the method returns, so the user has to tap the tile again after logging
            // in.
            Toast.makeText(getContext(),"请登录后在进行操作",Toast.LENGTH_SHORT).show();
            return;
        }
        if(requestCode ==1){
            // Code 1 skips the picker, so CancelwatermarkActivity is opened without any video path
            // extra.
            startActivity(new Intent(getContext(), CancelwatermarkActivity.class));
            return;
        }

        // Opens a grid that allows one video of the listed types only. Camera capture is saved
        // through the FileProvider authority formed from the package name plus ".provider".
        // forResult reuses the tool's code so onActivityResult can route the choice.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.MP4, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI))
                .showSingleMediaType(true)
                .countable(false)
                .maxSelectable(1)
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.grid_expected_size))
                .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .theme(R.style.Matisse_Zhihu)
                .imageEngine(new MyGlideEngine())
                //拍照文件通过 FileProvider 保存
                .captureStrategy(new CaptureStrategy(true, getActivity().getApplicationContext().getPackageName() + ".provider"))
                .forResult(requestCode);
    }

    //使用EasyPermissions监听回调
    @Override//把返回结果交给框架处理
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override//当权限被成功授予时执行
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Log.d("print","打印>>>>全部授权------------->");
        // The granted request code is the tool number from the tile, so the picker or screen that
        // was asked for opens without a second tap.
        callGallery(requestCode);
    }

    @Override//当权限被拒绝时执行
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // The settings dialog is built on every denial, not only when asking is blocked. Its
        // return reaches onActivityResult under AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE.
        Log.d("print",getClass().getSimpleName()+">>>>-------拒绝或者部分授权------>");
        //当禁止询问并拒绝时，要提示用户得从App设置中打开
        new AppSettingsDialog
                .Builder(this)
                .setTitle("温馨提示")
                .setRationale("需要获取读取手机存储，是否打开设置")
                .setPositiveButton("是")
                .setNegativeButton("不行")
                .build()
                .show();
    }

}
