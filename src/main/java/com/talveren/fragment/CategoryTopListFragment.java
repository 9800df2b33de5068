/*
 * Declares a platform Fragment subclass with no members of its own.
 */
package com.talveren.fragment;

import android.app.Fragment;

public class CategoryTopListFragment extends Fragment{
}
