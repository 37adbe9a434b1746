/*
 * Empty class with no properties or members, usable only as a type marker.
 */
package com.solmenix.cxr.network.model

class NoDataResponse
