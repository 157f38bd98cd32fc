package zaltara.filemanager;

import app.color.HintBox;
import BrareRo.FileElementView;
import BrareRo.FileEntry;

// Opens the folder of the given element, remembering the current folder so it can be returned to.
class DelayedSelectAction implements Runnable
{
	final FileListListener listener;
	final FileElementView element;
	final FileEntry entry;

	DelayedSelectAction(FileListListener listener, FileElementView element, FileEntry entry) {
		this.listener = listener;
		this.element = element;
		this.entry = entry;
	}

	@Override public void run() {
		// Push the folder being left before currentFolder changes, so going back can return to it.
		listener.mainActivity.folderStack.push(listener.mainActivity.currentFolder);
		listener.mainActivity.addFolderCrumb("/"+element.baseName);
		if (entry == null)
			listener.mainActivity.currentFolder = FileEntry.createChild(null, listener.mainActivity, null);
		else {
			// Point out the new-file button with a hint when the preference asks for it
			if (entry.isSystemRoot && listener.mainActivity.prefs.showAddFileHint) {
				// The hint points at the centre of the new-folder button: its window position plus
				// half its width and height.
				int[] loc = new int[2];
				listener.mainActivity.newFolderButton.getLocationInWindow(loc);
				HintBox h = new HintBox(listener.mainActivity);
				h.setHintBoxListener(listener.mainActivity);
				h.show(listener.mainActivity.stringProvider.getString(R.string.add_file_hint), listener.mainActivity.hintAddFile, loc[0] + (listener.mainActivity.newFolderButton.getWidth() * 0.5f), loc[1] + (listener.mainActivity.newFolderButton.getHeight() * 0.5f));
			}
			listener.mainActivity.currentFolder = entry;
		}
		// The stack has just gained an entry, so there is always somewhere to go back to.
		listener.mainActivity.setBackEnabled(true);
		listener.mainActivity.refreshFolderView();
	}
}
