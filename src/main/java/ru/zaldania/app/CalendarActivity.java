/*
 * Shows a month grid for the current user in a Monday-first layout, tinting each day by how many
 * of that day's records have a finish time, and opens RecordsActivity for a tapped day.
 * CalendarActivity owns a single CalendarAdapter whose GregorianCalendar is the shared month
 * cursor: the arrow buttons shift it in place, rewrite the title and call refresh() to recompute
 * the grid offset. For every cell, getView queries ZaldaNiaDAO.getCurrentUser().recordsForDay and
 * stores the cell's Date as its view tag, which the item click handler reads back. onResume and
 * the refresh menu item reload the user's record collection and then call notifyDataSetChanged so
 * the cells are drawn again from fresh data.
 */
package ru.zaldania.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.utils.DateUtils;

public class CalendarActivity extends SherlockActivity{

    private static final String TAG = "Calendar";
    /**
     * Built when the field is initialised, before onCreate runs, so onResume and the click
     * handlers can use it from the start; its calendar starts at the current moment, so the first
     * month shown is the current month.
     */
    CalendarAdapter adapter = new CalendarAdapter(new GregorianCalendar());
    /**
     * Indexed directly by Calendar.MONTH, which is zero-based, so index 0 is January and index 11
     * is December.
     */
    String[] monthNames = {"Январь","Февраль","Март","Апрель","Май","Июнь","Июль","Август","Сентябрь","Октябрь","Ноябрь","Декабрь"};
    TextView title = null;
    /**
     * Formats only the year part of the cursor date for the title, for example "Март 2024"
     * together with monthNames.
     */
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        getSupportActionBar().setIcon(android.R.color.transparent);

        try {
            // Reloads the current user's row before the grid is built, because each cell reads
            // records through this user; on an SQLException the trace is printed and the activity
            // carries on with whatever data it already has.
            ZaldaNiaDAO.getCurrentUser().refresh();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        GridView gridview = (GridView) findViewById(R.id.days);

        // Cells carry no adapter item (getItem returns null), so the date comes from the tag that
        // getView put on the tapped cell, which may also be a day from the previous or next month.
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Long timestamp = ((Date)v.getTag()).getTime();
                Bundle extras = new Bundle();
                // The timestamp is wrapped in its own Bundle under "timestamp", and that Bundle is
                // sent as the "date" extra, so the receiving activity has to unpack both levels.
                extras.putLong("timestamp", timestamp);

                Intent intent = new Intent(CalendarActivity.this, RecordsActivity.class);
                intent.putExtra("date", extras);
                startActivity(intent);
            }
        });

        title = (TextView)findViewById(R.id.calendar_title);

        gridview.setAdapter(adapter);
        title.setText(monthNames[adapter.getDate().get(Calendar.MONTH)] + " " + formatter.format(adapter.getDate().getTime()));
        // The adapter already computed its offset in its constructor, so this call mainly notifies
        // the grid; it matters again after the cursor moves.
        adapter.refresh();

        findViewById(R.id.calendar_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the adapter's calendar in place through getDate(), then rewrites the
                // title and calls refresh(); if refresh() were skipped, startingDay would still
                // hold the old month's offset and the days would land in the wrong columns.
                adapter.getDate().add(Calendar.MONTH, -1);
                title.setText(monthNames[adapter.getDate().get(Calendar.MONTH)] + " " + formatter.format(adapter.getDate().getTime()));
                adapter.refresh();
            }
        });

        findViewById(R.id.calendar_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.getDate().add(Calendar.MONTH, 1);
                title.setText(monthNames[adapter.getDate().get(Calendar.MONTH)] + " " + formatter.format(adapter.getDate().getTime()));
                adapter.refresh();
            }
        });
    }

    /**
     * Turns the month held in calendar into a grid of whole weeks, seven columns, padded at the
     * start with the end of the previous month and at the end with the start of the next one.
     */
    class CalendarAdapter extends BaseAdapter{
        private GregorianCalendar calendar = new GregorianCalendar();
        private int startingDay;

        public CalendarAdapter(GregorianCalendar date) {
            // The passed calendar is kept rather than copied, so the activity's arrow handlers and
            // this adapter change the same object.
            this.calendar = date;
            this.refresh();
        }

        public GregorianCalendar getDate() {
            return calendar;
        }
        public void setDate(GregorianCalendar date) {
            this.calendar = date;
        }

        public void refresh() {
            GregorianCalendar firstDate = new GregorianCalendar(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH), 1);
            // Turns DAY_OF_WEEK (Sunday 1 to Saturday 7) into a Monday-first column number from 1
            // to 7, for example Monday 2 becomes 1 and Sunday 1 becomes 0 and is then set to 7.
            startingDay = firstDate.get(Calendar.DAY_OF_WEEK)-1;
            if(startingDay == 0) {
                startingDay = 7;
            }
            notifyDataSetChanged();
        }

        public int getCount() {
            // Leading cells plus days in the month, rounded up to whole weeks; a 31-day month
            // starting on Wednesday (startingDay 3) gives 3 + 31 - 1 = 33, and 33 % 7 = 5 adds 2
            // cells to make 35, which is five rows.
            int days_count = startingDay + calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1;
            if(days_count%7 != 0){
                days_count = days_count + (7 - (days_count%7));
            }
            return days_count;
        }

        public Object getItem(int index) {
            return null;
        }

        public long getItemId(int index) {
            return index;
        }

        public View getView(int position, View convertView, ViewGroup container) {
            RelativeLayout cell;
            // A recycled cell keeps its old look, so every branch below sets the text, text
            // colour, background, icon and padding again and nothing from the previous day carries
            // over.
            if(convertView != null) {
                cell = (RelativeLayout)convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater)CalendarActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = (RelativeLayout)inflater.inflate(R.layout.calendar_cell, null);
            }

            Date today = new Date();
            int cell_index = position + 1;
            // Maps a grid position to a day of the cursor month; with startingDay 3, position 0
            // gives cell_index 1 and day -1, and position 2 gives day 1, so values below 1 or
            // above the month length belong to the next month or the previous month.
            int day = cell_index + 1 - startingDay;

            // Trailing cells: with a 31-day month, day 32 sets day 1 of the cursor month and then
            // adds one month, which gives the 1st of the next month; the time of day comes from
            // the moment the calendar was created.
            if(day > calendar.getActualMaximum(Calendar.DAY_OF_MONTH)){
                GregorianCalendar after = new GregorianCalendar();
                after.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), (day - (calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
                after.add(Calendar.MONTH, 1);
                ArrayList<Record> list = ZaldaNiaDAO.getCurrentUser().recordsForDay(after.getTime());
                cell.setTag(after.getTime());
                ((TextView)cell.findViewById(R.id.calendar_cell_day)).setText(String.valueOf(day - (calendar.getActualMaximum(Calendar.DAY_OF_MONTH))));
                // These next-month cells have no red or yellow state: they are green with a glad
                // icon when every record has a finish time above zero, and blue with a dumbbell
                // otherwise.
                if(list.size() > 0){
                    ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.white));
                    int complited_count = 0;
                    for(Record record : list){
                        if(record.getFinishTime() > 0){
                            complited_count++;
                        }
                    }
                    if(complited_count == list.size()){
                        cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                        ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                    }else{
                        cell.setBackgroundResource(R.drawable.calendar_cell_blue_background);
                        ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.dumbbell);
                    }
                    // Padding is applied after the background because setting a background
                    // drawable can replace the view's padding.
                    cell.setPadding(10, 10, 10, 10);
                }else{
                    cell.setBackgroundResource(R.drawable.calendar_cell_normal_background);
                    ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.calendar_dark_blue));
                    ((ImageView)cell.findViewById(R.id.icon)).setImageBitmap(null);
                    cell.setPadding(10, 10, 10, 10);
                }
            }else if((cell_index) < startingDay && cell_index < 8){
                GregorianCalendar before = new GregorianCalendar();
                before.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
                before.add(Calendar.MONTH, -1);
                // Counts forward from the 1st of the previous month; with a 28-day February and
                // startingDay 3, cell_index 1 adds 28 - 2 = 26 days to give the 27th, and
                // cell_index 2 adds 27 days to give the 28th.
                before.add(Calendar.DAY_OF_MONTH, (before.getActualMaximum(Calendar.DAY_OF_MONTH) - ((startingDay - cell_index))));
                ArrayList<Record> list = ZaldaNiaDAO.getCurrentUser().recordsForDay(before.getTime());
                cell.setTag(before.getTime());
                ((TextView)cell.findViewById(R.id.calendar_cell_day)).setText(String.valueOf(before.get(Calendar.DAY_OF_MONTH)));
                if(list.size() > 0){
                    ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.white));
                    int complited_count = 0;
                    for(Record record : list){
                        if(record.getFinishTime() > 0){
                            complited_count++;
                        }
                    }
                    // Past days with records: red with a sad icon when none are finished, green
                    // with a glad icon when all are finished, and yellow with a normal icon when
                    // only some are.
                    if(DateUtils.isBeforeDay(before.getTime(), today)){
                        if(complited_count == 0){
                            cell.setBackgroundResource(R.drawable.calendar_cell_red_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_sad);
                        }else if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_yellow_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_normal);
                        }
                    }else if(DateUtils.isSameDay(before.getTime(), today)){
                        // For today and for future days an unfinished day is not a failure, so it
                        // is shown blue with a dumbbell unless every record is already finished.
                        if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_blue_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.dumbbell);
                        }
                    }else{
                        if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_blue_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.dumbbell);
                        }
                    }
                    cell.setPadding(10, 10, 10, 10);
                }else{
                    // Days without records get the neutral background and dark blue text, and the
                    // icon is cleared so that a recycled cell shows no smile or dumbbell.
                    cell.setBackgroundResource(R.drawable.calendar_cell_normal_background);
                    ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.calendar_dark_blue));
                    ((ImageView)cell.findViewById(R.id.icon)).setImageBitmap(null);
                    cell.setPadding(10, 10, 10, 10);
                }
            }else{
                GregorianCalendar the_day = new GregorianCalendar();
                // Uses the day number worked out above; the time of day is kept from now, which
                // does not matter because the DateUtils checks and recordsForDay are called per
                // day.
                the_day.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), (day));
                ArrayList<Record> list = ZaldaNiaDAO.getCurrentUser().recordsForDay(the_day.getTime());
                cell.setTag(the_day.getTime());

                ((TextView)cell.findViewById(R.id.calendar_cell_day)).setText(String.valueOf(day));
                if(list.size() > 0){
                    ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.white));
                    int complited_count = 0;
                    for(Record record : list){
                        if(record.getFinishTime() > 0){
                            complited_count++;
                        }
                    }
                    if(DateUtils.isBeforeDay(the_day.getTime(), today)){
                        if(complited_count == 0){
                            cell.setBackgroundResource(R.drawable.calendar_cell_red_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_sad);
                        }else if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_yellow_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_normal);
                        }
                    }else if(DateUtils.isSameDay(the_day.getTime(), today)){
                        if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_blue_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.dumbbell);
                        }
                    }else{
                        if(complited_count == list.size()){
                            cell.setBackgroundResource(R.drawable.calendar_cell_green_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.smile_glad);
                        }else{
                            cell.setBackgroundResource(R.drawable.calendar_cell_blue_background);
                            ((ImageView)cell.findViewById(R.id.icon)).setImageResource(R.drawable.dumbbell);
                        }
                    }
                    cell.setPadding(10, 10, 10, 10);
                }else{
                    // Only days of the cursor month can get the violet "today" style; a today cell
                    // that has no records still shows white text on it.
                    if(DateUtils.isSameDay(the_day.getTime(), today)){
                        cell.setBackgroundResource(R.drawable.calendar_cell_violet_background);
                        ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.white));
                    }else{
                        cell.setBackgroundResource(R.drawable.calendar_cell_normal_background);
                        ((TextView)cell.findViewById(R.id.calendar_cell_day)).setTextColor(getResources().getColor(R.color.calendar_dark_blue));
                    }
                    ((ImageView)cell.findViewById(R.id.icon)).setImageBitmap(null);
                    cell.setPadding(10, 10, 10, 10);
                }
            }

            return cell;
        }

    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation; only the positive button calls finish(), and the negative
        // listener is empty, so that button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Выход")
                .setMessage("Действительно хотите выйти?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        // Adds the refresh item that onOptionsItemSelected handles through R.id.menu_refresh.
        inflater.inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The dialog cannot be cancelled, so the user has to wait until fetchMeta reports
                // either onFinish or onFailure, and both of those dismiss it; the Holo dark theme
                // is used only from Honeycomb on.
                final ProgressDialog pd;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    pd = new ProgressDialog(CalendarActivity.this, ProgressDialog.THEME_HOLO_DARK);
                }else {
                    pd = new ProgressDialog(CalendarActivity.this);
                }
                pd.setMessage("Обновление");
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();

                ZaldaNiaDAO.fetchMeta(new ZaldaNiaDAO.OperationListener(){

                    @Override
                    public void onFinish() {
                        // After the fetch the user's record collection is loaded again from the
                        // database before the grid is notified, so the cells show the fetched
                        // data.
                        pd.dismiss();
                        try {
                            ZaldaNiaDAO.getCurrentUser().getRecords().refreshCollection();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onProgress(int percent, String status) {
                        // The progress text is replaced by each status string that fetchMeta
                        // reports.
                        pd.setMessage(status);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        // A failed fetch only closes the progress dialog; the collection is not
                        // reloaded and the grid keeps showing what it had.
                        pd.dismiss();
                    }
                });


                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adapter != null){
            try {
                // Runs on each return to the screen, for example after RecordsActivity, so changes
                // made to records there appear in the cell colours.
                ZaldaNiaDAO.getCurrentUser().getRecords().refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            adapter.notifyDataSetChanged();
            // Counts finished records over the user's whole record collection, not just the month
            // on screen, and shows that total in the label.
            int complited_count = 0;
            for(Record record : ZaldaNiaDAO.getCurrentUser().getRecords()){
                if(record.getFinishTime() > 0){
                    complited_count++;
                }
            }
            ((TextView)findViewById(R.id.calendar_label)).setText("Закончено тренировок - " + String.valueOf(complited_count));
        }
    }
}
