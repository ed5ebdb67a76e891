package com.midatec.whatsappstickers

import androidx.fragment.app.Fragment

// The "criar stickers" tab; its button calls MainActivity.abrir.
class FramentoTwo : Fragment(R.layout.fragment_two)
