/*
 * Lists a fixed set of commands in a RecyclerView, one row per Elem, with Get and Set buttons
 * whose visibility is set from whether that preset is present. A click launches a coroutine on the
 * main dispatcher that sends the command name, action and preset into a broadcast channel.
 * elemFlow re-exposes the channel as a flow for whoever handles the commands. Detaching from the
 * RecyclerView cancels any sends still pending.
 */
package com.obvidor.immerse.immerse.feature.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zentanex.audiomanager.Action
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.utils.visibilityBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * SupervisorJob keeps one failed click coroutine from cancelling the scope and the other clicks.
 */
class PresetsAdapter : RecyclerView.Adapter<PresetsAdapter.PresetsViewHolder>(),
    CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Main) {

    /**
     * Capacity 1 per subscriber: a send suspends while a subscriber's buffer is full, and items
     * sent with no subscriber open are dropped.
     */
    private val elemChannel = BroadcastChannel<Triple<String, Action, CommandPreset>>(1)
    /**
     * Each collector opens its own subscription, so it sees only clicks sent after it started
     * collecting.
     */
    val elemFlow = flow { emitAll(elemChannel.openSubscription()) }

    /**
     * Row position indexes this list directly, so the order here is the on-screen order.
     */
    private val list = listOf(
        Elem("WirelessBtMix", CommandPreset(), CommandPreset("1i")),
        Elem("BatteryLevel", CommandPreset()),
        Elem("AutoShutdownMinutes", CommandPreset(), CommandPreset("10i")),
        Elem("GraphicEqLimits", CommandPreset()),
        Elem("GrEqCurrentPreset", CommandPreset(), CommandPreset("1i")),
        Elem("GrEqBandFrequencies", CommandPreset("1i"), CommandPreset("1i")),
        Elem(
            "GrEqBandGains",
            CommandPreset("1i", "1i"), CommandPreset("1i", "1i")
        ),
        Elem("GrEqSetGain", CommandPreset(), CommandPreset("1i", "1i", "1i")),
        Elem("GameChatLevel", CommandPreset(), CommandPreset("1i")),
        Elem("SystemPower", CommandPreset(), CommandPreset("1i")),
        Elem("SideTone", CommandPreset(), CommandPreset("true")),
        Elem("SideToneLevel", CommandPreset(), CommandPreset("1i")),
        Elem("MicMute", CommandPreset(), CommandPreset("true")),
        Elem("MicCompensationGain", CommandPreset(), CommandPreset("1.0f"))
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetsViewHolder =
        PresetsViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_preset,
                parent,
                false
            )
        )


    override fun onBindViewHolder(holder: PresetsViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // cancelChildren rather than cancel keeps the scope usable if the adapter is attached
        // again.
        coroutineContext.cancelChildren()
    }

    inner class PresetsViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        fun bind(elem: Elem) {
            view.findViewById<TextView>(R.id.commandTxt).text = elem.name
            view.findViewById<Button>(R.id.getBtn).visibilityBoolean = elem.get != null
            view.findViewById<Button>(R.id.setBtn).visibilityBoolean = elem.set != null
            // A listener is attached only when the preset exists, so a hidden button gets none
            // here.
            elem.get?.let { get ->
                view.findViewById<Button>(R.id.getBtn).setOnClickListener {
                    // send suspends, so it needs a coroutine; the click listener itself cannot
                    // suspend.
                    launch {
                        elemChannel.send(Triple(elem.name, Action.Get, get))
                    }
                }
            }
            elem.set?.let { set ->
                view.findViewById<Button>(R.id.setBtn).setOnClickListener {
                    launch {
                        elemChannel.send(Triple(elem.name, Action.Set, set))
                    }
                }
            }
        }
    }
}
