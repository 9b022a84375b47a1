/*
 * One activation mode of a tariff option, listed in its modeList.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import ru.seltevo.common.model.IdTitle;

public class TariffOptionActivateMode
    extends IdTitle
{
}
