package com.velsarix.videowatermark.view.sonview.my.member;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velsarix.videowatermark.R;

/**
 * Stand-in for the member (billing) page: no payment service is rebuilt. It always answers unpaid
 * and sets nothing.
 */
public class MemberWebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plain);
        ((TextView) findViewById(R.id.message)).setText("此处无法开通会员：未支付");
        ((TextView) findViewById(R.id.action)).setText("关闭");
        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
