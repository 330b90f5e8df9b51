/*
 * Shows a month's trade summary: onCreate computes and displays the current month and requests its
 * trades with the user's token behind a progress dialog. A 200 reply fills the summary text and
 * rebuilds the rows of one list shared by the adapter and both item decorations. Other replies and
 * network errors only show a toast. The dialog and the pending request are released in onDestroy,
 * and the toolbar's up button closes the screen.
 */
package fellow.gochat.ui.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;

import fellow.gochat.Api;
import fellow.gochat.GoChat;
import fellow.gochat.R;
import fellow.gochat.helper.Util;
import fellow.gochat.model.MenuSeed;
import fellow.gochat.model.TradeSummary;
import fellow.gochat.ui.me.MenuAdapter;
import fellow.gochat.ui.view.InnerThinDecoration;
import fellow.gochat.ui.view.ThickDecoration;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class TradesActivity extends AppCompatActivity implements MenuSeed.Clickable {
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    @BindView(R.id.summary)
    TextView tvsum;

    @BindView(R.id.when)
    TextView tvWhen;

    MaterialDialog dialog;
    Disposable tradesDisposable;

    List<MenuSeed> list;
    MenuAdapter adapter;
    String month;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trades);
        ButterKnife.bind(this);

        Toolbar myToolbar = findViewById(R.id.toolbar);    
        setSupportActionBar(myToolbar);
        setTitle("红包记录");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // This one list instance goes to the adapter and both decorations, so it must be changed
        // in place, never reassigned, for all three to stay in step.
        list = new ArrayList<>();
        adapter = new MenuAdapter(list, this);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new ThickDecoration(this, list));
        recyclerView.addItemDecoration(new InnerThinDecoration(this, list));
        recyclerView.setAdapter(adapter);

        // The month string derived from the current time is both shown in tvWhen and sent as the
        // request's month parameter.
        month = Util.month(System.currentTimeMillis());
        tvWhen.setText(month);
        loadTrades(month);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onCreate always calls loadTrades, so dialog and the request are set before this runs.
        dialog.dismiss();
        // Disposing keeps a reply that arrives after destruction from touching released views.
        tradesDisposable.dispose();
    }

    private void loadTrades(String month) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("month", month);
        dialog = new MaterialDialog.Builder(this)
        .title("正在加载...")
        .progress(true, 0)
        .show();
        Single<Api.Response<TradeSummary>> trades = GoChat.i.api.trades(GoChat.i.getCurrentUser().token, params);
        tradesDisposable = trades.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doAfterTerminate(()-> dialog.dismiss())
        .subscribe(httpRes -> {
            if (httpRes.header.status == 200) {
                TradeSummary summary = httpRes.body;
                tvsum.setText(summary.monthlySummary(null));

                Collection<TradeSummary.DailyData> dds = summary.parseDaily();
                // Clearing first keeps only the newest reply's days. One row is built per day, in
                // the order parseDaily returns them.
                list.clear();
                for (TradeSummary.DailyData dd: dds) {
                    list.add(new MenuSeed(dd.day).asTradeSummary(dd));
                }
                // A full refresh is used because the whole list content was replaced.
                adapter.notifyDataSetChanged();
            }else {
                Toast.makeText(this, String.format("数据加载失败: %s", httpRes.header.comment), Toast.LENGTH_SHORT).show();
            }
        }, err -> {
            Toast.makeText(this, "数据加载失败，请检查网络连接", Toast.LENGTH_SHORT).show();
        });
    }



@Override
public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret;
    switch (item.getItemId()) {
        // The up arrow enabled in onCreate arrives as android.R.id.home and simply closes this
        // screen.
        case android.R.id.home:
            finish();
            ret = true;
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
    }
    return ret;
}

     @Override
     public void onClick(String id, int seq) {
     }
}
