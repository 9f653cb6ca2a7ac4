/*synthetic*/
class HoverRaceCanvas$1
{
}
