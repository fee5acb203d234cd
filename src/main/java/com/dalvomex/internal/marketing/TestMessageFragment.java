/*
 * Lists every stored campaign creative as a tappable row for manual testing of in-app messages.
 * onCreate reads all campaign rows through CampaignDao and parses each row's metaData JSON into a
 * Campaign. It then builds one MarketingMessage per creative, picking the tablet or phone URL and
 * size. The adapter shows each message's toString text, and a tap passes that message to
 * TestUtils.displayMarketingMessage and shows a toast.
 */
package com.dalvomex.internal.marketing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvomex.DalvoMex;
import com.dalvomex.TestUtils;
import com.dalvomex.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TestMessageFragment extends ListFragment {

    private MessageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MarketingDbHelper marketingDbHelper = new MarketingDbHelper(getActivity());
        CampaignDao campaignDao = new CampaignDao(marketingDbHelper);
        List<CampaignEntity> entities = campaignDao.findAll();
        List<MarketingMessage> marketingMessages = new ArrayList<>();
        for (CampaignEntity entity : entities) {
            Campaign campaign = createCampaign(entity);
            // Rows whose metaData is not valid JSON give a null campaign and are skipped, as are
            // campaigns without a creative list.
            if (campaign != null && campaign.getCreativeList() != null) {
                for (Creative creative : campaign.getCreativeList()) {
                    marketingMessages.add(createMarketingMessage(createCampaign(entity), creative));
                }
            }
        }
        adapter = new MessageAdapter(getActivity(), marketingMessages);
        setListAdapter(adapter);
    }

    private Campaign createCampaign(CampaignEntity campaignEntity) {
        try {
            // The whole stored metaData string is parsed as one JSON object. Only JSONException is
            // caught, and it turns into a null result.
            JSONObject jsonObject = new JSONObject(campaignEntity.getMetaData());
            return Campaign.fromJSON(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // position indexes the same list the adapter was built with, so it maps straight to the
        // message that was tapped.
        MarketingMessage marketingMessage = adapter.getItem(position);
        TestUtils.displayMarketingMessage(marketingMessage);
        Toast.makeText(getActivity(), "downloading " + marketingMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Each creative gets its own campaign object, as setTargetCreative sets the creative that the
     * message names in toString and that its download and log use.
     */
    private MarketingMessage createMarketingMessage(Campaign campaign, Creative creative) {
        MarketingMessage marketingMessage = new MarketingMessage();
        campaign.setTargetCreative(creative);
        marketingMessage.setFromCampaign(campaign);
        marketingMessage.setCampaignId(campaign.getObjectId());
        marketingMessage.setLocation(creative.getPosition());
        // Device type is checked for each message: a tablet gets the creative's tablet URL and
        // dimensions, and any other device gets the phone ones.
        boolean isTablet = DeviceInfo.isTabletDevice(DalvoMex.getApplicationContext());
        if (isTablet) {
            marketingMessage.setUrl(creative.getTabletUrl());
            marketingMessage.setWidth(creative.getTabletWidth());
            marketingMessage.setHeight(creative.getTabletHeight());
        } else {
            marketingMessage.setUrl(creative.getPhoneUrl());
            marketingMessage.setWidth(creative.getPhoneWidth());
            marketingMessage.setHeight(creative.getPhoneHeight());
        }
        return marketingMessage;
    }

    class MessageAdapter extends ArrayAdapter<MarketingMessage> {

        public MessageAdapter(Context context, List<MarketingMessage> objects) {
            // Resource ids of 0 are passed because getView inflates its own row layout instead of
            // using ArrayAdapter's.
            super(context, 0, 0, objects);
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on every call and convertView is never reused, hence the
            // ViewHolder lint suppression.
            convertView = getActivity().getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(getItem(position).toString());
            return convertView;
        }
    }
}
