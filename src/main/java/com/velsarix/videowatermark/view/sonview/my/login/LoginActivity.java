package com.velsarix.videowatermark.view.sonview.my.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarix.videowatermark.R;
import com.velsarix.videowatermark.entity.FirstEvent;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.view.main.fragment.HomeFragment;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the sign-in screen: no account server is rebuilt. Its button signs in on this
 * device alone, with the device's ID as the user ID, and answers as the account service does for a
 * new account with no membership (member state 0, due time now); it sets no "ismember" and no
 * free-use counter.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        ((TextView) findViewById(R.id.message)).setText("本机登录（无账号服务）");
        ((TextView) findViewById(R.id.action)).setText("登录");
        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedUtil.putString("userID", HomeFragment.getPesudoUniqueID());
                SharedUtil.putInt("memberstate", 0);
                SharedUtil.putString("membershipduetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                EventBus.getDefault().post(new FirstEvent("HomeFragment"));
                finish();
            }
        });
    }
}
