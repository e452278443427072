/**
 * Runs one background job per thread: run() picks a branch by the runtime type of target, then
 * calls one method on it chosen by the action code. A null target instead selects static
 * ResourceLoader work. An action code that a branch does not handle makes run() return without
 * doing anything. No exceptions are caught here, so one thrown by the called method ends the
 * thread.
 */
final class TaskThread extends Thread {
	private Object target = null;
	private int action = 0;

	public TaskThread (int action, Object target) {
		this.action = action;
		this.target = target;
	}
	
	public final void run () {
		// With no target, the action picks a static entry point: 0 loads queued resources, 1 loads
		// deferred ones.
		if (target == null) {
			switch (action) {
				case 0:
					ResourceLoader.loadQueued();
					break;
				case 1:
					ResourceLoader.loadDeferred();
					break;
				default:
					break;
			}
		} else if (target instanceof ResourceRequest) {
			switch (action) {
				case 0:
					ResourceLoader.load((ResourceRequest) target);
					break;
				default:
					break;
			}
		} else if (target instanceof NetworkTask) {
			NetworkTask networkTask = (NetworkTask)target;
			switch (action) {
				case 0:
					networkTask.connect();
					break;
				case 1:
					networkTask.process();
					break;
				default:
					break;
			}
		} else if (target instanceof StreamTask) {
			StreamTask streamTask = (StreamTask)target;
			switch (action) {
				case 0:
					streamTask.connect();
					break;
				case 1:
					streamTask.process();
					break;
				case 2:
					streamTask.abort();
					break;
				default:
					break;
			}
		} else if (target instanceof ResourceLoader) {
			switch (action) {
				case 0:
					((ResourceLoader) target).runLoader();
					break;
				default:
					break;
			}
		} else if (target instanceof Browser) {
			Browser mainCanvas = (Browser)target;
			switch (action) {
				case 0:
					// startUp and shutDown are static, so for actions 0 and 1 the Browser instance
					// only selects this branch.
					Browser.startUp();
					break;
				case 1:
					Browser.shutDown();
					break;
				case 2:
					mainCanvas.update();
					break;
				case 3:
					// Priority 3 is below Thread.NORM_PRIORITY (5), so loading tab content yields
					// to normal-priority threads.
					setPriority(3);
					mainCanvas.showDocument(mainCanvas.getActiveTab().loadContent());
					break;
				case 4:
					mainCanvas.getActiveTab().reload();
					break;
				default:
					break;
			}
		} else if (target instanceof CameraCanvas) {
			CameraCanvas cameraCanvas = (CameraCanvas)target;
			switch (action) {
				case 0:
					cameraCanvas.startCamera();
					break;
				case 1:
					cameraCanvas.takeSnapshot();
					break;
				default:
					break;
			}
		} else if (target instanceof FileBrowser) {
			FileBrowser fileBrowser = (FileBrowser)target;
			switch (action) {
				case 0:
					fileBrowser.finishPaste();
					break;
				case 1:
					fileBrowser.finishRename();
					break;
				case 2:
					fileBrowser.deleteSelected();
					break;
				default:
					break;
			}
		} else if (target instanceof UpdateTask) {
			UpdateTask updateTask = (UpdateTask)target;
			switch (action) {
				case 0:
					updateTask.connect();
					break;
				case 1:
					updateTask.process();
					break;
				default:
					break;
			}
		}
	}
}
