// Stand-in for the maker's cross-promotion banner library (com.zaldaren.cr), an ad service not
// rebuilt here: the app stores it can link to.
package com.zaldaren.cr;

public enum Market {
	ANDROID
}
