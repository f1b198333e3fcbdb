/*
 * Shows the records held in RecorderFragment.current in a list inside a CustomDialog and reports
 * user actions to a RecordActionListener. A tap sends OPEN_RECORD at once. A long press first
 * opens a confirmation dialog and sends DELETE_RECORD only when OK is pressed. After either action
 * the list is refreshed from the shared records list, and the fragment closes when the listener
 * returns true or, for a tap, when no listener is set.
 */
package com.bridemex.radarbot.recorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.ui.dialog.CustomDialog;

import java.util.ArrayList;

public class RecordListDialogFragment extends DialogFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    ListView listView;
    RecordAdapter adapter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View layout = LayoutInflater.from( getContext() ).inflate(R.layout.recorder_list_dialog, null, false);
        listView = layout.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter = new RecordAdapter());

        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle( getString(R.string.load_record) );
        builder.setView(layout);

        return builder.create();
    }

    private class RecordAdapter extends BaseAdapter
    {
        /**
         * Reads the shared list on every call instead of copying it, so changes made by the
         * listener appear after notifyDataSetChanged; RecorderFragment.current has to be set while
         * the dialog is shown.
         */
        ArrayList<RecordFile> getRecords()
        {
            return RecorderFragment.current.records;
        }

        @Override
        public int getCount()
        {
            return getRecords().size();
        }

        @Override
        public Object getItem(int position)
        {
            return getRecords().get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are plain positions, so they shift when a record is deleted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is reused as is; only its title text is rebound below.
            if(convertView == null)
            {
                convertView = LayoutInflater.from( getContext() ).inflate(R.layout.record_cell, parent, false);
            }

            RecordFile record = getRecords().get(position);
            TextView textView = convertView.findViewById(R.id.text);
            textView.setText( record.getTitle() );

            return convertView;
        }
    }

    private RecordActionListener listener;

    public void setListener(RecordActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Without a listener, a tap just closes the dialog.
        boolean dismiss = true;
        if( listener != null )
        {
            dismiss = listener.onRecordAction(this, position, RecordActionListener.OPEN_RECORD);
            // Refreshes before the possible dismiss, so a list that stays open shows any change
            // the listener made.
            adapter.notifyDataSetChanged();
        }

        if(dismiss) dismiss();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
    {
        // Without a listener, the long press is not consumed and no confirmation appears.
        boolean handled = false;
        if (listener != null)
        {
            CustomDialog.Builder adb = new CustomDialog.Builder(getContext());
            adb.setTitle(R.string.warning);
            adb.setMessage(R.string.delete_trip_q);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // Uses the position captured at the long press, and the listener's return
                    // value decides whether the list dialog also closes.
                    boolean dismiss = listener.onRecordAction(RecordListDialogFragment.this, position, RecordActionListener.DELETE_RECORD);
                    adapter.notifyDataSetChanged();
                    if (dismiss) dismiss();
                }
            });
            // Cancel has no click listener, so it only closes the confirmation dialog.
            adb.setNegativeButton(R.string.cancel, null);
            adb.showNow();

            handled = true;
        }

        return handled;
    }

    /**
     * onRecordAction returns true to close the list dialog; action is OPEN_RECORD or
     * DELETE_RECORD.
     */
    public interface RecordActionListener
    {
        public static final int OPEN_RECORD = 1;
        public static final int DELETE_RECORD = 2;

        public boolean onRecordAction(RecordListDialogFragment dialog, int position, int action);
    }
}
