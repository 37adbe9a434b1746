/*
 * Type for the aggregate that passes one customer id to many clients.
 */
package com.solmenix.cxr.business.client

interface ExternalClients : ExternalClient
