/*
 * Shows a three-column grid of recommended-product cells inside activity_recommend_product.
 * onCreate sets the content view and then calls init, which finds the RecyclerView and attaches a
 * grid manager and the inner adapter. The adapter always reports six items and inflates
 * recommend_product_item for each. It sets no image, name or price, so each cell shows the layout
 * as inflated.
 */
package com.beldanix.app.swtch.activity.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;

public class ReCommendProductsActivity extends BaseActivity
{
	private static final String TAG = ReCommendProductsActivity.class.getSimpleName();

	private RecyclerView recyclerView = null;
	private ListAdapter adapter = null;

	@Override
	protected void init()
	{
		super.init();

		recyclerView = findViewById(R.id.recycler_view);
		// Three spans with six items gives two full rows.
		recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

		adapter = new ListAdapter();
		recyclerView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_product);

		init();
	}

	/**
	 * The inner class is non-static, so onCreateViewHolder can use the enclosing activity as the
	 * inflater's context.
	 */
	private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>
	{
		public class ViewHolder extends RecyclerView.ViewHolder
		{
			FrameLayout itemLayout = null;
			ImageView img = null;
			TextView name = null;
			TextView pay = null;

			public ViewHolder(View itemView)
			{
				super(itemView);
				// The four views are looked up once per holder and reused whenever RecyclerView
				// recycles it.
				itemLayout = itemView.findViewById(R.id.item_layout);
				img = itemView.findViewById(R.id.img);
				name = itemView.findViewById(R.id.name);
				pay = itemView.findViewById(R.id.pay);
			}
		}

		@Override
		public void onBindViewHolder(@NonNull ViewHolder holder, int position)
		{
			holder.itemLayout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

				}
			});
		}

		@NonNull
		@Override
		public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
		{
			// attachToRoot is false because RecyclerView adds the view itself; passing parent
			// still lets the item's layout params resolve against it.
			View view = LayoutInflater.from(ReCommendProductsActivity.this).inflate(R.layout.recommend_product_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public int getItemCount()
		{
			// The count is fixed and not tied to any data list.
			return 6;
		}
	}
}
