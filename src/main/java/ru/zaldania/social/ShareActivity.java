/*
 * Posts a summary of one saved workout to the networks chosen by the launching intent. onResume
 * loads the record and adds up exercise count, lifted weight, cardio minutes and duration into
 * text. For each requested network it either posts at once when a connection is stored, or stacks
 * a login view in the holder frame whose success callback posts afterwards. Each post runs in an
 * AsyncTask that marks the record as shared on that network and finishes the activity once no
 * login view remains, and Back closes the topmost login view first.
 */
package ru.zaldania.social;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.springframework.social.facebook.api.PostData;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.network.ZaldaNiaAPIClient;
import ru.zaldania.social.auth.view.FacebookWebView;
import ru.zaldania.social.auth.view.TwitterWebView;
import ru.zaldania.social.auth.view.VKontakteWebView;
import ru.zaldania.utils.DateUtils;

/**
 * Активность, которая публикует тренировку в соцсетях и содержит фрейм для webview
 */
public class ShareActivity extends Activity {

    private static final String TAG="ShareActivity";
    /**
     * Stays null until onResume has built the message, so it doubles as the flag that stops later
     * resumes from rebuilding and reposting.
     */
    private String text = null;
    private String title = null;
    /**
     * Kept so that the share tasks can set the per-network shared flag on the same record after
     * posting.
     */
    private Record record = null;
    /**
     * Stack of login views still open, in the order they were added. Back and the share tasks read
     * its size to decide when to close the screen.
     */
    private ArrayList<View> windows = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharing);

        // Without a connection the toast is shown and finish is called before onResume can start
        // any post.
        if(!ZaldaNiaAPIClient.isReachable()) {
            Toast.makeText(this, "Необходимо соединение с интернетом", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The first resume builds the message, posts and adds the login views; a later resume (the
     * screen turned off and on) keeps them as they are.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (text != null)
            return;
        //Читаем данные из запуска активити
        Intent intent = getIntent();
        Integer record_id = intent.getIntExtra("record", 0);
        try {
            record = ZaldaNiaDAO.getHelper().getRecordDao().queryForId(record_id);
            title = record.getName();
            // The record is reread before its exercises are counted.
            record.refresh();
            // ext counts exercises, not approaches.
            int ext = record.getExercisesAtTrain().size();
            Long dur = record.getFinishTime()-record.getStartTime();
            Log.i(TAG, String.valueOf(dur));
            double weigth = 0.0;
            int cardio = 0;
            // Each iterator is closed after its loop so that the database cursor it holds is
            // released.
            CloseableIterator<ExerciseAtRecord> it = record.getExercisesAtTrain().closeableIterator();
            while(it.hasNext()) {
                ExerciseAtRecord eatr = it.next();
                // Each exercise row is refreshed before its approaches and exercise are read.
                eatr.refresh();
                CloseableIterator<Approach> it2 = eatr.getApproaches().closeableIterator();
                while(it2.hasNext()) {
                    Approach approach = it2.next();
                    // When the exercise is cardio, an approach's number is added as cardio
                    // minutes; otherwise param times number is added to the weight. For example,
                    // approaches of 50 x 10 and 60 x 8 give 980.0 kg.
                    if(eatr.getExercise().isCardio()){
                        cardio = (int)(cardio + (1.0 * approach.getNumber()));
                    }
                    else {//посчитать общий вес выполненных упражнений
                        weigth = weigth + (approach.getParam() * (1.0 * approach.getNumber()));
                    }
                }
                it2.close();
            }
            it.close();

            // The format %1$,.1f prints one decimal with locale grouping, so a total of 1234.5
            // shows as 1,234.5 in an English locale.
            text = "Выполнено упражнений: " + String.valueOf(ext) +"\n"+
                " Общий поднятый вес: "+ String.format("%1$,.1f",weigth)+" кг\n"+
                " Кардио: "+String.valueOf(cardio)+" мин\n"+
                " Время тренировки: "+ DateUtils.toHHMMSS(dur);
            Log.i(TAG, text);

            // Provider codes map 0 to Facebook, 1 to VKontakte and 2 to Twitter. Other codes are
            // ignored, and a code repeated in the array is handled again.
            int[] share_providers= intent.getIntArrayExtra("share_providers");
            for (int i = 0; i < share_providers.length; i++) {
                switch (share_providers[i]) {
                    case 0: {
                        if(SocialManager.isFacebookConnected()){
                            shareFB();
                        }else {
                            // If the network is not connected yet, a login view is shown in the
                            // holder and pushed onto windows, and on success it starts the post
                            // and then removes itself.
                            FacebookWebView facebookWebView = new FacebookWebView(this, new FacebookWebView.FacebookWebViewListener() {
                                @Override
                                public void onSuccess(FacebookWebView facebookWebView) {
                                    shareFB();
                                    // Removing the view from both the holder and windows keeps the
                                    // stack that Back and the share tasks read in step with what
                                    // is on screen.
                                    if (facebookWebView.getParent() != null)
                                        ((ViewGroup) facebookWebView.getParent()).removeView(facebookWebView);
                                    windows.remove(facebookWebView);
                                }

                                @Override
                                public void onError(FacebookWebView facebookWebView, String  error) {
                                    // The parent check covers a view already taken off the holder.
                                    // The error is then shown and nothing is posted.
                                    if (facebookWebView.getParent() != null)
                                        ((ViewGroup) facebookWebView.getParent()).removeView(facebookWebView);
                                    windows.remove(facebookWebView);
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                            ((FrameLayout)findViewById(R.id.holder)).addView(facebookWebView);
                            windows.add(facebookWebView);
                        }
                        break;
                    }
                    case 1:
                        // Same flow as the Facebook branch, using the VKontakte login view and
                        // post.
                        if(SocialManager.isVKontakteConnected()){
                            shareVK();
                        } else {
                            VKontakteWebView vkontakteWebView = new VKontakteWebView(this, new VKontakteWebView.VKontakteWebViewListener() {
                                @Override
                                public void onSuccess(VKontakteWebView vkontakteWebView) {
                                    shareVK();
                                    if (vkontakteWebView.getParent() != null)
                                        ((ViewGroup) vkontakteWebView.getParent()).removeView(vkontakteWebView);
                                    windows.remove(vkontakteWebView);
                                }

                                @Override
                                public void onError(VKontakteWebView vkontakteWebView, String error) {
                                    // Back may have removed the view already.
                                    if (vkontakteWebView.getParent() != null)
                                        ((ViewGroup) vkontakteWebView.getParent()).removeView(vkontakteWebView);
                                    windows.remove(vkontakteWebView);
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                            ((FrameLayout)findViewById(R.id.holder)).addView(vkontakteWebView);
                            windows.add(vkontakteWebView);
                        }
                        break;
                    case 2: {
                        // Same flow as the Facebook branch, using the Twitter login view and post.
                        if(SocialManager.isTwitterConnected()){
                            shareTW();
                        } else {
                            TwitterWebView twitterWebView = new TwitterWebView(this, new TwitterWebView.TwitterWebViewListener() {
                                @Override
                                public void onSuccess(TwitterWebView twitterWebView) {
                                    shareTW();
                                    if (twitterWebView.getParent() != null)
                                        ((ViewGroup) twitterWebView.getParent()).removeView(twitterWebView);
                                    windows.remove(twitterWebView);
                                }

                                @Override
                                public void onError(TwitterWebView twitterWebView, String  error) {
                                    if (twitterWebView.getParent() != null)
                                        ((ViewGroup) twitterWebView.getParent()).removeView(twitterWebView);
                                    windows.remove(twitterWebView);
                                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                }
                            });
                            ((FrameLayout)findViewById(R.id.holder)).addView(twitterWebView);
                            windows.add(twitterWebView);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (SQLException e) {
            // A database failure while loading or counting closes the screen after a toast, so no
            // post is attempted.
            e.printStackTrace();
            Toast.makeText(this, "Не удалось отправить сообщение в социальную сеть", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // With login views open, Back pops only the topmost one, and the activity itself closes
        // when that was the last view.
        if(windows.size()>0){
            View window = windows.get(windows.size()-1);
            ((ViewGroup) window.getParent()).removeView(window);
            windows.remove(windows.size()-1);
            if(windows.size()==0){
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    public void shareVK() {

        // doInBackground returns a fresh Object on success and null on any exception, and
        // onPostExecute reads this as the outcome.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    Properties props = new Properties();
                    // The attachments property is sent with the wall post alongside the title and
                    // text.
                    props.put("attachments", "photo100000000_200000000,http://www.app-site.example");
                    SocialManager.getVKontakte().wallOperations().post(title+" \n"+text, props);
                    return new Object();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                if(o==null)
                    Toast.makeText(ShareActivity.this, "Sharing error", Toast.LENGTH_SHORT).show();
                else {
                    // On success the record's VKontakte flag is set and written back with update.
                    record.setShared_vk(true);
                    record.update();
                }
                // The screen closes when no login view is left, whether the post succeeded or not,
                // while a view still waiting keeps it open.
                if(windows.size()==0) {
                    finish();
                }
            }
        };
        task.execute();
    }

    public void shareFB() {

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // The post is addressed to the id of the connected user's own profile, which
                    // is fetched in the background first, and it carries a link together with the
                    // title and text.
                    PostData postData = new PostData(SocialManager.getFacebook().userOperations().getUserProfile().getId());
                    postData.link("http://www.app-site.example", "http://static.app-site.example/assets/images/train-icon.png", null, title, text);

                    SocialManager.getFacebook().feedOperations().post(postData);
                    return new Object();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o==null)
                    Toast.makeText(ShareActivity.this, "Sharing error", Toast.LENGTH_SHORT).show();
                else {
                    // Same outcome handling as the VKontakte task, setting the Facebook flag.
                    record.setShared_fb(true);
                    record.update();
                }
                if(windows.size()==0){
                    finish();
                }
            }
        };
        task.execute();
    }

    public void shareTW() {

        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    // One call sends a status that joins the title, the text and the site link on
                    // separate lines.
                    SocialManager.getTwitter().timelineOperations().updateStatus(title+"\n "+ text + "\n http://www.app-site.example");
                    return new Object();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                if(o==null)
                    Toast.makeText(ShareActivity.this, "Sharing error", Toast.LENGTH_SHORT).show();
                else {
                    // Same outcome handling as the VKontakte task, setting the Twitter flag.
                    record.setShared_tw(true);
                    record.update();
                }
                if(windows.size()==0){
                    finish();
                }
            }
        };
        task.execute();
    }
}
