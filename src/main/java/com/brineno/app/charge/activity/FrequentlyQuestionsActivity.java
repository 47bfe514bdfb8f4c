/*
 * Shows the questions and answers from R.array.questions and R.array.answers in a list, through a
 * FaqAdapter built on the shared G.faqList. onCreate builds the adapter and fills the list, and
 * onResume refreshes the adapter. The action bar logo and the back key both clear G.faqList before
 * leaving, so the next visit fills it again from the arrays.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.FaqAdapter;
import com.brineno.app.charge.model.FaqItem;

import ir.aftabcharge.app.R;

public class FrequentlyQuestionsActivity extends BaseActivity {

    public ArrayAdapter adapter;
    @Override
    protected void onResume() {
        // G.currentActivity points to this screen from the start of every resume.
        G.currentActivity = this;
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequently_questions);
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.frequently_questions));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
                // The shared list is cleared before finishing, as in onBackPressed, so the next
                // onCreate finds it empty and refills it.
                G.faqList.clear();
                FrequentlyQuestionsActivity.this.finish();
            }
        });
        ListView lstContent = (ListView) this.findViewById(R.id.lstContent);

        // The adapter wraps the shared G.faqList, which is filled below only when empty, so a
        // second onCreate does not duplicate entries. answers needs at least as many items as
        // questions.
        adapter = new FaqAdapter(G.faqList);
        String[] questions = this.getResources().getStringArray(R.array.questions);
        String[] answers = this.getResources().getStringArray(R.array.answers);

        if (G.faqList.size() == 0) {
            for (int i = 0; i < questions.length; i++) {
                FaqItem faqItem = new FaqItem();
                faqItem.question = questions[i];
                faqItem.answer = answers[i];
                G.faqList.add(faqItem);
            }
        }
        // The adapter is attached only after the list is filled, and the notify call refreshes it
        // with the new items.
        lstContent.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }
    @Override
    public void onBackPressed() {
        G.faqList.clear();
        super.onBackPressed();
    }
}
