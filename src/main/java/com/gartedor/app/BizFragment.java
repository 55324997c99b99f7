/*
 * Inflates the business tab and wires each row to an activity. The in and out rows open
 * InOutActivity with a "type" extra of IN or OUT. Transfer, scrap and tool loan open their own
 * screens, and the seven query rows open SearchActivity with a "mode" extra. After wiring, rows
 * are hidden according to three AuthKit permission keys.
 */
package com.gartedor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** “业务”Tab：出入库 / 工具借还 / 查询统计 */
public class BizFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        View v = inflater.inflate(R.layout.fragment_biz, container, false);

        // In and out share one activity; the "type" extra picks the direction.
        v.findViewById(R.id.rowIn).setOnClickListener(x -> start(InOutActivity.class, "IN"));
        v.findViewById(R.id.rowOut).setOnClickListener(x -> start(InOutActivity.class, "OUT"));
        v.findViewById(R.id.rowTransfer).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), TransferActivity.class)));
        v.findViewById(R.id.rowScrap).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), ScrapActivity.class)));

        v.findViewById(R.id.rowToolLoan).setOnClickListener(x ->
                startActivity(new Intent(requireContext(), ToolLoanActivity.class)));

        v.findViewById(R.id.rowSearchMaterial).setOnClickListener(x -> search("material"));
        v.findViewById(R.id.rowSearchInventory).setOnClickListener(x -> search("inventory"));
        v.findViewById(R.id.rowSearchRecipient).setOnClickListener(x -> search("recipient"));
        v.findViewById(R.id.rowSearchUnit).setOnClickListener(x -> search("unit"));
        v.findViewById(R.id.rowSearchLedger).setOnClickListener(x -> search("ledger"));
        v.findViewById(R.id.rowWarn).setOnClickListener(x -> search("warn"));
        v.findViewById(R.id.rowRecipientStats).setOnClickListener(x -> search("recipient_stats"));

        // 按功能权限收起行
        boolean ioCan = AuthKit.has(requireContext(), "biz");
        boolean toolCan = AuthKit.has(requireContext(), "tool");
        boolean ledgerCan = AuthKit.has(requireContext(), "ledger");
        // "biz" governs in, out, transfer and scrap, "tool" governs only tool loan, and "ledger"
        // governs all seven query rows, including warnings and recipient stats. GONE rows take no
        // space and cannot be tapped, though their listeners stay attached.
        setVis(v, R.id.rowIn, ioCan);
        setVis(v, R.id.rowOut, ioCan);
        setVis(v, R.id.rowTransfer, ioCan);
        setVis(v, R.id.rowScrap, ioCan);
        setVis(v, R.id.rowToolLoan, toolCan);
        for (int id : new int[]{R.id.rowSearchMaterial, R.id.rowSearchInventory, R.id.rowSearchRecipient,
                R.id.rowSearchUnit, R.id.rowSearchLedger, R.id.rowWarn, R.id.rowRecipientStats}) {
            setVis(v, id, ledgerCan);
        }
        return v;
    }

    private void setVis(View root, int id, boolean vis) {
        View x = root.findViewById(id);
        // The null check lets a layout omit a row without crashing.
        if (x != null) x.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    private void search(String mode) {
        Intent i = new Intent(requireContext(), SearchActivity.class);
        // The mode string selects the query SearchActivity runs; the values used here are
        // material, inventory, recipient, unit, ledger, warn and recipient_stats.
        i.putExtra("mode", mode);
        startActivity(i);
    }

    private void start(Class<?> cls, String type) {
        // Generic launcher with a "type" extra; here it is only used for InOutActivity.
        Intent i = new Intent(requireContext(), cls);
        i.putExtra("type", type);
        startActivity(i);
    }
}
