/*
 * Overrides the two image-resource hooks of FileExplorerActivity, returning the folder48 and
 * file48 drawables for folders and files.
 */
package com.cyratia.activity;

import com.cyratia.stracks.R;

import com.cyratia.share.activity.FileExplorerActivity;

public class FilePickerActivity extends FileExplorerActivity {
	@Override
	protected int getFolderImageRes() {
		return R.drawable.folder48;
	}
	@Override
	protected int getFileImageRes() {
		return R.drawable.file48;
	}
}
