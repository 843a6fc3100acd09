package com.zalroren.soa.message.sub;

import com.zalroren.soa.message.SOAXMLMessageRequestBroker;

/**
 * Base request broker for subscriptions, holding the filter, router and
 * transform used to process a message
 * 
 */
public abstract class SubscribeRequestBroker extends SOAXMLMessageRequestBroker {

	private IFilter filter;
	private IRouteFinder router;
	private ITransform transform;

	/**
	 * get the filter in asc sequence to filter the message to determine if are
	 * to respond
	 * 
	 * @return the filter
	 */
	public IFilter getFilter() {
		if (filter == null) {
			// default filter
			filter = new DefaultFilter();
		}

		return filter;
	}

	/**
	 * get the route finder, which will determine which the recipient(Web
	 * Service) is
	 * 
	 * @return route finder
	 */
	public IRouteFinder getRouter() {
		if (router == null) {
			// default router
			router = new RouterMap();
		}

		return router;
	}

	/**
	 * set the filter
	 * 
	 * @param filter -
	 *            the filter to filter message
	 */
	public void setFilter(IFilter filter) {
		this.filter = filter;
	}

	/**
	 * set the router
	 * 
	 * @param router -
	 *            the router to find message destinator
	 */
	public void setRouter(IRouteFinder router) {
		this.router = router;
	}
	
	/**
	 * set the transform
	 * 
	 * @param transform
	 */
	public void setTransform(ITransform transform) {
		this.transform = transform;
	}
	
	/**
	 * get the transform
	 * 
	 * @return the transform
	 */
	public ITransform getTransform() {
		if (transform == null) {
			//default transform
			transform = new XsltTransform();
		}
		return transform;
	}

	/**
	 * Respond SOARequest and invoke the business logic to process it
	 * 
	 * @throws Exception -
	 *             exception
	 */
	protected abstract void invokeBusinessLogic() throws Exception;
}
