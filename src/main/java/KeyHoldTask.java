import java.util.TimerTask;

/**
 * One-shot timer task that dispatches on the target's type and the action code, and swallows any
 * Throwable so the timer thread is not killed.
 */
final class KeyHoldTask extends TimerTask {
	private Object target = null;
	private byte action = 0;

	public KeyHoldTask (int action, Object target) {
		this.action = (byte)action;
		this.target = target;
	}
	
	public final void run () {
		try {
			if (target instanceof ResourceLoader) {
				ResourceLoader resLoader = (ResourceLoader)target;
				switch (action) {
					case 0:
						resLoader.onTimeout();
						break;
					default:
						break;
				}
			} else if (target instanceof BufferedCanvas) {
				switch (action) {
					// Action 0 casts to Browser, so it applies only to canvases of that type.
					case 0:
						((Browser)target).onHoldTimer();
						break;
					// Simulated key repeat:
					case 1:
						((BufferedCanvas)target).dispatchHeldKey();
						break;
					default:
						break;
				}
			}
		} catch (Throwable exc) {}
	}
}
