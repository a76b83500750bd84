package md.cts.moldsign.clientcardmanager.subjects;

import md.cts.moldsign.clientcardmanager.observers.ChangeCertificateTableObserver;

/**
 * Observer pattern implementation.
 */
public interface ChangeCertificateTableSubject  {
	/**
	 * Registers a subscriber to the list.
	 */
	void registerChangeTableObserver(ChangeCertificateTableObserver ob);
	
	/**
	 * Removes an observer from the list.
	 */
	void removeChangeTableObserver(ChangeCertificateTableObserver ob);
	
	/**
	 * Notify method for observers when an update occurs.
	 */
	void notifyChangeTableObservers();
}
