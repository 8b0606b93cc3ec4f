package com.velsarix.videowatermark.view.sonview.my.login;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarix.videowatermark.entity.FirstEvent;
import com.velsarix.videowatermark.util.SharedUtil;
import com.velsarix.videowatermark.view.main.fragment.HomeFragment;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in for the sign-in screen: no account server is rebuilt. Its button signs in on this
 * device alone, with the device's ID as the user ID; it sets no membership value.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText("本机登录（无账号服务）");
        Button login = new Button(this);
        login.setText("登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedUtil.putString("userID", HomeFragment.getPesudoUniqueID());
                EventBus.getDefault().post(new FirstEvent("HomeFragment"));
                finish();
            }
        });
        layout.addView(text);
        layout.addView(login);
        setContentView(layout);
    }
}
