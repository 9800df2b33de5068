/*
 * Lists hot cities first and then all cities, drawing a section letter above a row only where its
 * letter differs from the row before. Positions run across both lists, and sectionLetters is
 * indexed by the same position. It must therefore hold at least getCount() entries in that order.
 */
package com.vallafen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.geliapp.R;
import com.vallafen.model.SortableItem;

import java.util.List;

public class CityIndexAdapter extends BaseAdapter
{
	private String[] sectionLetters;
	private Context context;
	private LayoutInflater inflater;
	private List<SortableItem> cities;
	private List<SortableItem> hotCities;

	public CityIndexAdapter(Context context, List<SortableItem> cities, String[] sectionLetters, List<SortableItem> hotCities)
	{
		this.context = context;
		this.cities = cities;
		this.hotCities = hotCities;
		this.sectionLetters = sectionLetters;
		inflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount()
	{
		return cities.size() + hotCities.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Positions below hotCities.size() fall in the hot list. The rest are shifted down by that
		// size into cities.
		if (position < hotCities.size())
		{
			return hotCities.get(position);
		}
		else
		{
			return cities.get(position - hotCities.size());
		}
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		CitySectionViewHolder citySectionViewHolder;
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.item_city, null);
			citySectionViewHolder = new CitySectionViewHolder();
			citySectionViewHolder.sectionLetter = (TextView) convertView.findViewById(R.id.text_char);
			citySectionViewHolder.cityName = (TextView) convertView.findViewById(R.id.text_text);
			convertView.setTag(citySectionViewHolder);
		}
		else
		{
			citySectionViewHolder = (CitySectionViewHolder) convertView.getTag();
		}

		String cityName;
		// Same split as getItem, so the bound name always matches the item returned for the
		// position.
		if (position < hotCities.size())
		{
			cityName = hotCities.get(position).getName();
		}
		else
		{
			cityName = cities.get(position - hotCities.size()).getName();
		}
		citySectionViewHolder.cityName.setText(cityName);

		// With letters "A", "a", "B", position 0 always shows "A". Position 1 is hidden because
		// the comparison ignores case, and position 2 shows "B".
		String letter = sectionLetters[position];
		if(position>0)
		{
			String previousLetter = sectionLetters[position - 1];

			if(letter.equalsIgnoreCase(previousLetter))
			{
				// Visibility is set in both branches because a recycled row may have had its
				// header hidden or shown before.
				citySectionViewHolder.sectionLetter.setVisibility(View.GONE);
			}
			else
			{
				citySectionViewHolder.sectionLetter.setText(letter);
				citySectionViewHolder.sectionLetter.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			citySectionViewHolder.sectionLetter.setText(letter);
			citySectionViewHolder.sectionLetter.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	public class CitySectionViewHolder
	{
        public TextView sectionLetter;
        public TextView cityName;
    }
}
