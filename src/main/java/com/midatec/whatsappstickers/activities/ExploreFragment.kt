/*
 * An empty fragment with no layout or behaviour of its own.
 */
package com.midatec.whatsappstickers.activities

import androidx.fragment.app.Fragment

class ExploreFragment : Fragment()
