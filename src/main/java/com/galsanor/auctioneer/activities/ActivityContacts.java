/*
 * Shows departments as expandable groups, each opening to four contact rows (phone, fax, address,
 * email) built from parallel string-array resources, and turns taps on those rows into call, map
 * and email intents. onCreate fills mGroups by index from the arrays and hands it to the inner
 * ContactsListAdapter, which reads group titles straight from the activity's departmentNameArray.
 * It then wires listeners that keep one group open, act on child taps and hide or show the
 * call-center bar while scrolling. The child position inside a group doubles as the contact type,
 * so the order rows are added in must match PHONE, FAX, ADDRESS and EMAIL.
 */
package com.galsanor.auctioneer.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.auctioneer.R;
import com.galsanor.auctioneer.tools.MapHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityContacts extends BaseSlidingActivity {

    ExpandableListView evContacts;
    ContactsListAdapter mContactsListAdapter;
    /**
     * Position of the most recently expanded group, or -1 before any group has been expanded; the
     * expand listener reads it to collapse the previous group.
     */
    private int lastExpandedPosition = -1;
    ArrayList<String> departmentNameArray;
    ArrayList<String> phoneNumberArray;
    ArrayList<String> faxArray;
    ArrayList<String> addressArray;
    ArrayList<String> emailArray;
    ArrayList<String> chiefNameArray;
    MapHelper mapHelper;
    LinearLayout llCallCenter;

    /**
     * Child positions inside every group. onCreate adds rows in this order, and both the click
     * listener and getIcon read a child position as one of these values.
     */
    private final int PHONE = 0;
    private final int FAX = 1;
    private final int ADDRESS = 2;
    private final int EMAIL = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionbarTittle("Контакты");
        setContentView(R.layout.contacts_activity);
        evContacts = (ExpandableListView) findViewById(R.id.evContacts);
        llCallCenter = (LinearLayout) findViewById(R.id.llCallCenter);

        // The resource arrays are parallel: entry i of each belongs to department i. The loop
        // below indexes every array by department position, so each needs at least as many entries
        // as department_name.
        departmentNameArray = new ArrayList<String>(Arrays.asList(getResources()
                .getStringArray(R.array.department_name)));
        phoneNumberArray = new ArrayList<String>(Arrays.asList(getResources()
                .getStringArray(R.array.phone_number)));
        faxArray = new ArrayList<String>(Arrays.asList(getResources()
                .getStringArray(R.array.fax)));
        addressArray = new ArrayList<String>(Arrays.asList(getResources()
                .getStringArray(R.array.address)));
        emailArray = new ArrayList<String>(Arrays.asList(getResources()
                .getStringArray(R.array.email)));

        mapHelper = new MapHelper();

        // Builds one four-row group per department; for example, department 2 gets phone[2],
        // fax[2], address[2] and email[2] at child positions 0 to 3.
        for (int i = 0; i < departmentNameArray.size(); i++) {
            ArrayList<String> mList = new ArrayList<String>();
            mList.add(phoneNumberArray.get(i));
            mList.add(faxArray.get(i));
            mList.add(addressArray.get(i));
            mList.add(emailArray.get(i));
            mGroups.add(mList);
        }

        mContactsListAdapter = new ContactsListAdapter(this, mGroups);
        evContacts.setAdapter(mContactsListAdapter);
        evContacts.addHeaderView(getLayoutInflater().inflate(R.layout.listview_header, null));

        // Keep only one group expanded at a time
        evContacts.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // With group 1 open, expanding group 3 collapses 1 and records 3; the very first
                // expand, or re-expanding the recorded group, collapses nothing.
                if (lastExpandedPosition != -1 && groupPosition != lastExpandedPosition) {
                    evContacts.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        evContacts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child position picks the action. Returning false below leaves the click
                // unconsumed.
                switch (childPosition) {
                    case PHONE:
                        // ACTION_CALL dials without a confirmation step; any exception while
                        // starting it is swallowed, so the tap then does nothing.
                        try {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // Spaces are stripped so the tel: URI holds one unbroken number, e.g.
                            // "12 34" becomes "1234".
                            String phone = mContactsListAdapter.getChild(groupPosition, childPosition).replaceAll(" ", "");
                            callIntent.setData(Uri.parse("tel:" + phone));
                            startActivity(callIntent);
                        } catch (Exception e) {
                            // ignored
                        }
                        break;
                    case ADDRESS:
                        try {
                            // Both the location and the query of the geo: URI come from MapHelper
                            // for this group position, with the department name in parentheses as
                            // the label the geo URI format allows.
                            String uriString = "geo:"+mapHelper.getMap(groupPosition)+"?q="+mapHelper.getMap(groupPosition)+"("+departmentNameArray.get(groupPosition)+")";
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(uriString));
                            startActivity(intent);
                        } catch (Exception e) {
                            // ignored
                        }
                        break;
                    case EMAIL:
                        try {
                            String email = mContactsListAdapter.getChild(groupPosition, childPosition).replaceAll(" ", "");

                            // message/rfc822 narrows the chooser to mail apps. The address goes in
                            // as a one-element array because EXTRA_EMAIL takes a String[]. If no
                            // app can handle it, a toast appears instead.
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                            i.putExtra(Intent.EXTRA_SUBJECT, "Сообщение от приложения trading-app.example");
                            i.putExtra(Intent.EXTRA_TEXT, "Здравствуйте, ");
                            try {
                                startActivity(Intent.createChooser(i, "Написать электронное письмо..."));

                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(ActivityContacts.this,
                                        "Не найдено ни одного почтового клиента.",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception ex) {
                            // ignored
                        }
                        break;
                    case FAX:
                        break;
                }
                return false;
            }
        });

        llCallCenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The call-center bar dials the first department's phone number; unlike the list
                // row, spaces are not stripped here. As there, a failed call is swallowed.
                String phone = phoneNumberArray.get(0);
                callIntent.setData(Uri.parse("tel:" + phone));
                try {
                    startActivity(callIntent);
                } catch (Exception e) {
                    // ignored
                }

            }
        });

        // Hide the call-center bar when scrolling down, show it again when scrolling up
        evContacts.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position from the previous scroll callback; 0 means the list starts at
            // its top.
            int mLastFirstVisibleItem = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Moving to a higher first position hides the bar, a lower one shows it, and an
                // equal one leaves it alone, so scrolling within one row never toggles it. For
                // example, 0 to 2 hides the bar and 2 to 1 shows it again.
                if(view.getId() == evContacts.getId())
                {
                    final int currentFirstVisibleItem = evContacts.getFirstVisiblePosition();

                    if(currentFirstVisibleItem > mLastFirstVisibleItem)
                    {
                        llCallCenter.setVisibility(View.GONE);
                    }
                    else if(currentFirstVisibleItem < mLastFirstVisibleItem)
                    {
                        llCallCenter.setVisibility(View.VISIBLE);

                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling has finished the activity, replacing the default
        // exit animation.
        overridePendingTransition(R.anim.grow_activity,
                R.anim.slide_left_to_right);

    }

    /**
     * Group rows shared with the adapter, which stores this same list object. The field is
     * initialised when the activity is constructed, before onCreate fills it.
     */
    ArrayList<ArrayList<String>> mGroups = new ArrayList<ArrayList<String>>();

    /**
     * Groups come from the shared list and group titles from departmentNameArray at the same
     * position. Each child row shows its text with an icon chosen by its position.
     */
    public class ContactsListAdapter extends BaseExpandableListAdapter {
        ArrayList<ArrayList<String>> groups;
        Context mContext;
        LayoutInflater mInflater;

        ImageView previvPlusMinus;
        LinearLayout prevllExpandableLayout;

        ContactsListAdapter(Context mContext, ArrayList<ArrayList<String>> groups) {
            this.mContext = mContext;
            mInflater = LayoutInflater.from(mContext);
            this.groups = groups;
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            // A new row is inflated only when none is offered for reuse. A reused row is refilled
            // below, so every field must be set on each call.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.group_view, null);
            }

            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);

            // The icon follows the expanded state the list passes in, so it changes when a group
            // opens or closes.
            if (isExpanded) {
                ivIcon.setImageResource(R.drawable.ic_collapse_blue);

            } else {
                ivIcon.setImageResource(R.drawable.ic_expand_blue);

            }

            TextView tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
            tvGroupName.setText(departmentNameArray.get(groupPosition));

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.child_view, null);
            }
            TextView tvChildText = (TextView) convertView.findViewById(R.id.tvChildtext);
            tvChildText.setText(groups.get(groupPosition).get(childPosition));
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
            ivIcon.setImageResource(getIcon(childPosition));
            return convertView;
        }

        /**
         * Maps a child position to its icon; any position outside 0 to 3 returns 0.
         */
        private int getIcon (int type) {
            int imageResource = 0;
            switch (type) {
                case PHONE:
                    imageResource = R.drawable.ic_phone;
                    break;
                case FAX:
                    imageResource = R.drawable.ic_fax;
                    break;
                case ADDRESS:
                    imageResource = R.drawable.ic_map;
                    break;
                case EMAIL:
                    imageResource = R.drawable.ic_mail;
                    break;
            }
            return imageResource;

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group and child ids are simply their positions, which matches hasStableIds returning
            // true.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Every row is selectable, so the list passes child taps on to the click listener set in
         * onCreate.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

    }


}
