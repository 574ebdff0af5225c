/*
 * Backs a debug screen for sending commands and reading the resulting log. Each preset emitted by
 * the list adapter fills the spinner and the five text fields; Send turns those fields into a
 * typed argument array through formatCommand and passes it to the view model. The other buttons
 * each call one view model method, and two of them first suspend on a version prompt. The view
 * model's message stream is shown in a scrolling log, which can be saved as a note into an
 * app-specific external folder that is created when the view is set up.
 */
package com.obvidor.immerse.immerse.feature.debug

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zentanex.audiomanager.Action
import com.obvidor.immerse.immerse.R
import com.obvidor.immerse.immerse.feature.base.BaseFragment
import com.obvidor.immerse.immerse.utils.generateNoteOnSD
import com.obvidor.immerse.immerse.utils.getDate
import com.obvidor.immerse.immerse.utils.toast
import com.obvidor.immerse.immerse.zentanex.headset.AUDEZE_FIRMWARE_FOLDER
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

/**
 * The view model is passed to the constructor and also given to BaseFragment, so this screen and
 * its base class share one instance.
 */
class CommandDebugFragment(val viewModel: CommandDebugViewModel) :
    BaseFragment(R.layout.fragment_commanddebug, viewModel) {

    @SuppressLint("SetTextI18n", "CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The spinner offers every Action value and starts on Action.Get.
        requireView().findViewById<Spinner>(R.id.commandSpn).apply {
            adapter = ArrayAdapter<Action>(
                requireContext(),
                android.R.layout.simple_spinner_item,
                Action.values()
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            setSelection((adapter as ArrayAdapter<Action>).getPosition(Action.Get))
        }
        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            adapter = PresetsAdapter().apply {
                // Each preset collected from elemFlow is split into name, action and args, and it
                // overwrites whatever the user has typed in the command field, the spinner and all
                // four argument fields.
                launch {
                    elemFlow.collect { (name, action, args) ->
                        requireView().findViewById<TextInputEditText>(R.id.commandEdt)
                            .setText(name)
                        // The index is looked up in the spinner's own adapter, which holds every
                        // Action value, so any preset action has a position.
                        requireView().findViewById<Spinner>(R.id.commandSpn).setSelection(
                            (requireView()
                                .findViewById<Spinner>(R.id.commandSpn)
                                .adapter as ArrayAdapter<Action>).getPosition(action)
                        )
                        requireView().findViewById<TextInputEditText>(R.id.arg1Edt)
                            .setText(args.arg1)
                        requireView().findViewById<TextInputEditText>(R.id.arg2Edt)
                            .setText(args.arg2)
                        requireView().findViewById<TextInputEditText>(R.id.arg3Edt)
                            .setText(args.arg3)
                        requireView().findViewById<TextInputEditText>(R.id.arg4Edt)
                            .setText(args.arg4)
                    }
                }
            }
            layoutManager = LinearLayoutManager(requireContext())
        }
        requireView().findViewById<Button>(R.id.updateBtn).setOnClickListener {
            // The checkbox is read at click time, so it chooses between updating from the local
            // folder with a prompted version and calling update with the activity.
            val isFirmwareInLocalFolder = requireView().findViewById<CheckBox>(R.id.isFromFolderCheckbox).isChecked

            if (isFirmwareInLocalFolder) {
                // askVersion suspends until OK is pressed; Cancel never resumes the coroutine, so
                // updateFromFolder is not called.
                lifecycleScope.launch {
                    viewModel.updateFromFolder(askVersion())
                }
            } else {
                viewModel.update(requireActivity())
            }
        }
        requireView().findViewById<Button>(R.id.commitVersionBtn)
            .setOnClickListener {
                lifecycleScope.launch {
                    viewModel.commitVersion(askVersion())
                }
            }
        requireView().findViewById<Button>(R.id.logReport).setOnClickListener {
            makeLogReport()
        }
        requireView().findViewById<Button>(R.id.statusBtn)
            .setOnClickListener {
                viewModel.getStatus()
            }
        requireView().findViewById<Button>(R.id.offControlInfo)
            .setOnClickListener {
                viewModel.infoSourceOff()
            }
        requireView().findViewById<Button>(R.id.retryConnection)
            .setOnClickListener {
                viewModel.retryConnection(requireActivity())
            }
        requireView().findViewById<Button>(R.id.clearBtn)
            .setOnClickListener {
                viewModel.clearLogs()
            }
        requireView().findViewById<Button>(R.id.sendBtn)
            .setOnClickListener {
                // A wrong spinner cast, an empty command field or a badly formed argument all end
                // up in this catch and are shown as a toast.
                try {
                    val command = requireView().findViewById<Spinner>(R.id.commandSpn).selectedItem as Action
                    val args = formatCommand(
                        requireView().findViewById<TextInputEditText>(R.id.commandEdt).text.toString(),
                        requireView().findViewById<TextInputEditText>(R.id.arg1Edt).text.toString(),
                        requireView().findViewById<TextInputEditText>(R.id.arg2Edt).text.toString(),
                        requireView().findViewById<TextInputEditText>(R.id.arg3Edt).text.toString(),
                        requireView().findViewById<TextInputEditText>(R.id.arg4Edt).text.toString()
                    )

                    viewModel.sendCommand(
                        command,
                        *args
                    )
                } catch (e: Exception) {
                    toast("Incorrect command format ${e.message}")
                }
            }
        requireView().findViewById<Button>(R.id.battery_level).setOnClickListener {
            viewModel.getBatteryLevel()
        }

        // Each message replaces the whole log text, and the view then scrolls to the bottom so the
        // newest lines are visible.
        viewModel.ldMessages.observe(viewLifecycleOwner) { message ->
            requireView().findViewById<TextView>(R.id.logTxt).text = message
            requireView().findViewById<ScrollView>(R.id.logScroll).apply {
                fullScroll(View.FOCUS_DOWN)
            }
        }
        viewModel.toasts.observe(viewLifecycleOwner) {
            // Empty strings from the toast stream are ignored.
            if (it.isNotEmpty()) toast(it)
        }

        // The folder is created here, when the view is set up, so that makeLogReport has a folder
        // to write into.
        if (folder.exists()) {
            Timber.d("$folder exists")
        } else {
            Timber.d("$folder not exists")
            folder.mkdirs()
        }
    }

    /**
     * Holds the last version entered, so each prompt opens with the previous answer; the first
     * prompt shows 0.0.0.
     */
    @SuppressLint("InflateParams")
    private var inputFirmwareVersion: String = "0.0.0"
    /**
     * Turns the dialog's button callback into a suspend call: the caller resumes with the entered
     * text only when OK is pressed.
     */
    private suspend fun askVersion() = suspendCoroutine<String> { cont ->
        EditText(requireActivity()).also { editText ->
            editText.setText(inputFirmwareVersion)
            AlertDialog
                .Builder(requireContext())
                .setTitle("Input version please")
                .setView(editText)
                .setPositiveButton("OK") { _, _ ->
                    inputFirmwareVersion = editText.text.toString()
                    cont.resume(inputFirmwareVersion)
                }
                .setNegativeButton("Cancel", null)
                .create()
                .show()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The screen stays on while the fragment is attached to the activity.
        requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Saves the log text currently on screen, titled with the current date, into the firmware
     * folder.
     */
    private fun makeLogReport() {
        generateNoteOnSD(
            requireContext(),
            "Log Report ${getDate()}",
            requireView().findViewById<TextView>(R.id.logTxt).text.toString(),
            folder.absolutePath
        )
    }

    /**
     * Built on first use, which is the existence check in onViewCreated; if there is no activity
     * or no external files directory, the non-null assertion throws.
     */
    private val folder: File by lazy { File("${activity?.getExternalFilesDir(null)!!.path}${File.separator}$AUDEZE_FIRMWARE_FOLDER") }
}

/**
 * Puts the command name first, then each non-empty argument in field order. Empty fields are
 * skipped, so later arguments move forward: ("vol", "5i", "", "true", "") gives ["vol", 5, true].
 */
fun formatCommand(
    command: String,
    arg1: String,
    arg2: String,
    arg3: String,
    arg4: String): Array<Any> {
    val result = mutableListOf<Any>()

    if (command.isNotEmpty()) {
        result.add(command)
    } else {
        // An empty command aborts the whole send before any arguments are parsed.
        throw IllegalStateException("Empty Command")
    }
    formatArg(arg1)?.let{
        result.add(it)
    }
    formatArg(arg2)?.let{
        result.add(it)
    }
    formatArg(arg3)?.let{
        result.add(it)
    }
    formatArg(arg4)?.let{
        result.add(it)
    }
    return result.toTypedArray()
}

/**
 * Only the exact lowercase words true and false become booleans. Any other value needs a type
 * suffix, which is stripped before parsing: "1.5f" becomes Float 1.5, "3i" becomes Int 3, and "7b"
 * becomes Byte 7.
 */
private fun formatArg(arg: String): Any? {
    if (arg.isEmpty()) {
        return null
    }
    if (arg == "true") {
        return true
    }
    if (arg == "false") {
        return false
    }
    // With no known suffix, as in "7" or "True", the argument is rejected. A known suffix with bad
    // digits, such as "200b", which is past the Byte range, makes the number parse throw instead.
    return when (arg.last()) {
        'f' -> arg.substring(0, arg.length - 1).toFloat()
        'i' -> arg.substring(0,arg.length - 1).toInt()
        'b' -> arg.substring(0,arg.length - 1).toByte()
        else -> throw IllegalStateException("Unknown Argument $arg")
    }
}
